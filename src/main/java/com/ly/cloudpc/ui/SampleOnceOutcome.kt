package com.ly.cloudpc.ui

import com.ly.cloudpc.ssh.SshConnection
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Null means the 20-second limit was reached. Otherwise this is the Result from
 * sampleConnectionResult, which may be a failure. The blocking sample runs interruptibly, so the
 * limit (or any cancellation) interrupts a command that hangs.
 */
internal suspend fun sampleOnceOutcome(connection: SshConnection, model: SshViewModel) =
    withTimeoutOrNull(SshViewModel.SAMPLE_TIMEOUT_MS) { runInterruptible { sampleConnectionResult(connection, model) } }
