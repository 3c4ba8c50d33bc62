/*
 * Holds a connection code from the server and builds a deep link from it. deepLink resolves the
 * controlled-login flag against the caller's default and URL-encodes the device ID and the code.
 */
package com.ly.cloudpc.uuyc

import java.net.URLEncoder

/** 一条 UU 远程连接码：设备 ID + 验证码，可带受控登录标记、过期时间（秒）和备注名。 */
data class UuCode(
    val deviceId: String,
    val code: String,
    /** null 表示服务器没给，连接时用调用方的默认值。 */
    val controlledLogin: Boolean? = null,
    val expiresAt: Long? = null,
    val name: String = "",
) {
    /** UuLauncher 交给 UU 远程的 deep link：设备 ID、连接码和受控登录标记。 */
    fun deepLink(defaultControlledLogin: Boolean): String {
        val controlled = controlledLogin ?: defaultControlledLogin
        return "$DEEP_LINK_BASE?device_id=${enc(deviceId)}&code=${enc(code)}" +
            "&controlled_login=${if (controlled) 1 else 0}"
    }

    private companion object {
        const val DEEP_LINK_BASE = "uuremote://remote/connect"

        /**
         * URLEncoder uses form encoding, which turns a space into +; swapping + for %20 turns "A
         * B" into A%20B. A literal + in the input is already %2B at this point, so it is left
         * alone.
         */
        fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
    }
}
