package com.ly.cloudpc.ui

import com.ly.cloudpc.ssh.SshConnection
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Null means the 20-second limit was reached. Otherwise this is the Result from
 * sampleConnectionResult, which may be a failure.
 */
internal suspend fun sampleOnceOutcome(connection: SshConnection, model: SshViewModel) =
    withTimeoutOrNull(SshViewModel.SAMPLE_TIMEOUT_MS) { sampleConnectionResult(connection, model) }
