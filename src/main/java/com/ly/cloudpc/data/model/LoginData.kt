/*
 * Serializable login result with a required token, an optional expires_at, and a default UserInfo
 * when user is absent.
 */
package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginData(
    val token: String,
    @SerialName("expires_at") val expiresAt: Long? = null,
    val user: UserInfo = UserInfo(),
)
