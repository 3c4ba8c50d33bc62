/*
 * Runs sample with the command from model.windowsCommand(), and turns any thrown exception into a
 * failed Result.
 */
package com.ly.cloudpc.ui

import com.ly.cloudpc.ssh.SshConnection

internal fun sampleConnectionResult(connection: SshConnection, model: SshViewModel) =
    runCatching { connection.sample(windowsCommand = model.windowsCommand()) }
