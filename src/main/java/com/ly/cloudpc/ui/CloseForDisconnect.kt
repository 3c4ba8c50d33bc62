/*
 * A null connection skips close() entirely, so the call does nothing.
 */
package com.ly.cloudpc.ui

import com.ly.cloudpc.ssh.SshConnection

/** 关当前连接；吞掉关闭异常 */
internal suspend fun closeForDisconnect(closing: SshConnection?) {
    runCatching { closing?.close() }
}
