/*
 * As with closeForDisconnect, a null connection means close() is never called.
 */
package com.ly.cloudpc.ui

import com.ly.cloudpc.ssh.SshConnection

/** 关掉连接；吞掉异常 */
internal suspend fun closeForSample(closing: SshConnection?) {
    runCatching { closing?.close() }
}
