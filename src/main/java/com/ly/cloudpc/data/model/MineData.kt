/*
 * Pairs a list of MySubmission items with submission-limit fields, decoded by
 * kotlinx.serialization from JSON whose snake_case keys are mapped through SerialName.
 */
package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to it; an empty JSON object yields no
 * items, canSubmit true, and windowSeconds 3600.
 */
@Serializable
data class MineData(
    val items: List<MySubmission> = emptyList(),
    @SerialName("can_submit")
    val canSubmit: Boolean = true,
    @SerialName("retry_after")
    val retryAfter: Int = 0,
    @SerialName("available_at")
    val availableAt: Long = 0,
    @SerialName("window_seconds")
    val windowSeconds: Int = 3600
)
