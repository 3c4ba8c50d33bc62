package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Connection event.
 *
 * [stage] and [code] are required; the other fields are optional and default to null.
 */
@Serializable
data class ConnEvent(
    val stage: String,
    val code: String,
    val detail: String? = null,
    @SerialName("latency_ms") val latencyMs: Long? = null,
    @SerialName("duration_s") val durationS: Long? = null,
    @SerialName("session_key") val sessionKey: String? = null,
)
