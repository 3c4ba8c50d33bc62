/*
 * Serializable user payload whose fields both have defaults, so an empty JSON object still
 * decodes.
 */
package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeData(
    val user: UserInfo = UserInfo(),
    @SerialName("expires_at") val expiresAt: Long? = null,
)
