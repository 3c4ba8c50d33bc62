/*
 * Launches the remote-control app for a connection code by trying three paths in turn: an explicit
 * intent to the deep-link activity, the same URI routed implicitly, and finally the app's launcher
 * entry with the code copied to the clipboard. isInstalled gates connect, and tryStart turns any
 * start failure into false so the next path is tried; openDownload is for the not-installed case.
 */
package com.ly.cloudpc.uuyc

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

/** 拉起 UU 远程。 */
object UuLauncher {
    private const val UU_PACKAGE = "com.netease.uuremote"
    private const val DEEP_LINK_ACTIVITY = "com.remote.deeplink.ui.DeepLinkActivity"
    private const val UU_WEB_URL = "https://uuyc.163.com/"

    /**
     * DeepLink means one of the two URI intents started; AppOpened means only the launcher entry
     * started, so the user has to paste the code.
     */
    sealed class LaunchResult {
        data object DeepLink : LaunchResult()
        data object AppOpened : LaunchResult()
        data object NotInstalled : LaunchResult()
        data class Failed(val message: String) : LaunchResult()
    }

    /**
     * Any exception from the lookup, not only a missing package, is reported as not installed.
     */
    fun isInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(UU_PACKAGE, 0)
        true
    } catch (_: Exception) {
        false
    }

    fun connect(context: Context, code: UuCode, defaultControlledLogin: Boolean): LaunchResult {
        // Returns before any intent is built, so callers can offer openDownload instead.
        if (!isInstalled(context)) return LaunchResult.NotInstalled

        val url = Uri.parse(code.deepLink(defaultControlledLogin))

        // 优先直拉 DeepLinkActivity
        val direct = Intent(Intent.ACTION_VIEW, url).apply {
            setClassName(UU_PACKAGE, DEEP_LINK_ACTIVITY)
            // NEW_TASK is set on every intent because the context need not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (tryStart(context, direct)) return LaunchResult.DeepLink

        // 回落：按 URI 隐式 route 到入口 Activity
        val routed = Intent(Intent.ACTION_VIEW, url).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Also reports DeepLink, so callers cannot tell which of the two URI paths worked.
        if (tryStart(context, routed)) return LaunchResult.DeepLink

        // 最后兜底：只打开 UU（连接码已复制到剪贴板）
        val launch = context.packageManager.getLaunchIntentForPackage(UU_PACKAGE)
            ?: return LaunchResult.Failed("UU 远程已安装，但无法打开")
        // Runs only on this fallback and before startActivity, so the code is on the clipboard
        // even if the launch then fails.
        copyCode(context, code.code)
        return try {
            context.startActivity(launch)
            LaunchResult.AppOpened
        } catch (e: Exception) {
            LaunchResult.Failed(e.message ?: "无法打开 UU 远程")
        }
    }

    fun openDownload(context: Context): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(UU_WEB_URL)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return tryStart(context, intent)
    }

    fun copyCode(context: Context, code: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText("UU连接码", code))
    }

    /**
     * Swallows every exception, including a missing handler or a security error, and reports
     * false.
     */
    fun tryStart(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent)
        true
    } catch (_: Exception) {
        false
    }
}
