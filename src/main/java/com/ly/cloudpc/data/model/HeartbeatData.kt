/*
 * Serializable heartbeat payload whose single holding flag defaults to true when absent.
 */
package com.ly.cloudpc.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatData(
    val holding: Boolean = true,
)
