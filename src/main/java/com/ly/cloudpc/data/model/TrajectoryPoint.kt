/*
 * Serializable sample pairing a time with one X coordinate; both fields have no default, so
 * decoding needs both keys.
 */
package com.ly.cloudpc.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TrajectoryPoint(
    val t: Long,    // 时间
    val x: Int      // X坐标
)
