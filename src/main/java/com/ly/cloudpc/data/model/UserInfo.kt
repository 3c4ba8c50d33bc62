package com.ly.cloudpc.data.model

import kotlinx.serialization.Serializable

/**
 * 用户信息。
 *
 * 字段均带默认值，服务端缺省时取空串。
 */
@Serializable
data class UserInfo(
    val email: String = "",
    val nickname: String = "",
)
