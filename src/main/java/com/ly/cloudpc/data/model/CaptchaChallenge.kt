package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Slider-captcha challenge.
 *
 * Every field has a default, so a missing key still deserializes.
 */
@Serializable
data class CaptchaChallenge(
    val ticket: String = "",
    val bg: String = "",
    val piece: String = "",
    /** Key `piece_y`. */
    @SerialName("piece_y") val pieceY: Int = 0,
    /** Key `piece_size` (default 56). */
    @SerialName("piece_size") val pieceSize: Int = 56,
    val width: Int = 320,
    val height: Int = 130,
    val ttl: Int = 120,
)
