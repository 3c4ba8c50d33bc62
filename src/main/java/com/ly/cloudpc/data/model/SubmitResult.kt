/*
 * Serializable submission response holding an id, audit status, a usable flag and an availability
 * time.
 */
package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so responses missing keys still decode.
 */
@Serializable
data class SubmitResult(
    val id: String = "",
    @SerialName("audit_status") val auditStatus: String = "pending",
    val usable: Boolean = false,
    @SerialName("available_at") val availableAt: Long = 0,
)
