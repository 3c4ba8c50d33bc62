/*
 * Asks LibWelneNia for an instance handle, registers a SessionState holding the credential,
 * options and callback in GlobalApp, then starts RdpSessionActivity with the handle, which looks
 * the session up and runs the connection.
 */
package com.ly.cloudpc.connect

import android.content.Context
import android.content.Intent
import com.ly.cloudpc.data.model.Credential
import com.ly.cloudpc.rdp.RdpSessionActivity
import com.welnenia.freerdpcore.application.GlobalApp
import com.welnenia.freerdpcore.application.SessionState
import com.welnenia.freerdpcore.services.LibWelneNia
import com.welnenia.freerdpcore.services.RdpClientInfo

/**
 * 内置引擎与 WelneNia 原生库之间的桥：建原生会话实例、登记到 [GlobalApp]、打开会话页。
 * 连接本身由会话页发起，结果经 [WelneNiaCallback] 回报。
 */
class WelneNiaBridge(private val context: Context) {

    /** 原生库已加载。 */
    val isReady: Boolean
        get() = LibWelneNia.isLoaded()

    /** 建会话并打开会话页；建不出实例时返回 false（不会再有回调）。 */
    fun connect(credential: Credential, options: RdpOptions, callback: WelneNiaCallback): Boolean {
        val instance = LibWelneNia.newInstance()
        // Zero means no instance was created; nothing is registered or started.
        if (instance == 0L) return false
        // Must precede the activity start: the activity finishes at once if the handle has no
        // session.
        GlobalApp.addSession(
            SessionState(instance, RdpClientInfo.getClientName(context), credential, options, callback),
        )
        // NEW_TASK is required when starting an activity from a non-Activity context.
        context.startActivity(
            Intent(context, RdpSessionActivity::class.java)
                .putExtra(RdpSessionActivity.EXTRA_INSTANCE, instance)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return true
    }
}
