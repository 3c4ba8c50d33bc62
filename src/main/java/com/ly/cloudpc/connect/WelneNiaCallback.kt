/*
 * RdpSessionActivity calls these on its main thread with connection outcomes.
 */
package com.ly.cloudpc.connect

/** 内置引擎会话的首个结果：就绪，或失败（[authFailure] = 凭据被远程主机拒绝）。 */
interface WelneNiaCallback {
    fun onSessionReady()

    fun onSessionFailed(reason: String, authFailure: Boolean)
}
