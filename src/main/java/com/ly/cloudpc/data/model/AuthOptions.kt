package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 本地账号登录页的可用入口；服务端没给的键按开放处理。
 */
@Serializable
data class AuthOptions(
    /** 是否开放注册。 */
    val register: Boolean = true,
    /** 是否开放验证码登录。 */
    @SerialName("code_login") val codeLogin: Boolean = true,
    /** 是否开放找回密码。 */
    @SerialName("password_reset") val passwordReset: Boolean = true,
)
