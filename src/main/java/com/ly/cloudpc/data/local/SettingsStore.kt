package com.ly.cloudpc.data.local

import android.content.Context

/** 简单本地偏好。 */
class SettingsStore(context: Context) {

    /**
     * Stored under the keys "fullscreen", "offline_mode", "uu_server_url" and "uu_token". Renaming
     * a key resets every user to its default.
     */
    private val prefs = context.getSharedPreferences("ly_cloudpc_settings", Context.MODE_PRIVATE)

    /** 连接成功后是否全屏进入桌面；关=以窗口模式进入。默认开。 */
    val fullscreen: Boolean
        get() = prefs.getBoolean("fullscreen", true)

    /** 离线模式开关，默认关。 */
    var offline: Boolean
        get() = prefs.getBoolean("offline_mode", false)
        set(v) = prefs.edit().putBoolean("offline_mode", v).apply()

    /** UU 页面的服务器地址与访问令牌，默认空。 */
    var uuServerUrl: String
        get() = prefs.getString("uu_server_url", "").orEmpty()
        set(v) = prefs.edit().putString("uu_server_url", v).apply()

    var uuToken: String
        get() = prefs.getString("uu_token", "").orEmpty()
        set(v) = prefs.edit().putString("uu_token", v).apply()
}
