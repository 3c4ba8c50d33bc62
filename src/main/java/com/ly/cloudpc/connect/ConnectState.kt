package com.ly.cloudpc.connect

import com.ly.cloudpc.util.AppError

/**
 * The one-tap connection state machine.
 */
sealed interface ConnectState {

    /** No connection attempt in progress. */
    data object Idle : ConnectState

    /** Getting ready to connect; [message] describes the current step. */
    data class Preparing(val message: String) : ConnectState

    /** Waiting for the PC to become ready, on poll [poll] of [maxPoll]. */
    data class WaitingForPc(val poll: Int, val maxPoll: Int, val message: String) : ConnectState

    /** Launching the stream client for [pcName]. */
    data class Launching(private val pcName: String) : ConnectState

    /** The stream client started. */
    data class Launched(
        val pcName: String,
        val engineName: String,
        val passwordInClipboard: Boolean,
    ) : ConnectState

    /** A failed attempt, with the PC it was made for. */
    data class Failed(val error: AppError, val pcId: String, val pcName: String) : ConnectState

    /** True while a connect is in flight. */
    val isBusy: Boolean
        get() = this is Preparing || this is WaitingForPc || this is Launching
}
