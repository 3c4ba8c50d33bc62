/*
 * Opens a shell on the connection; an exception from openShell becomes a failed Result, not a
 * throw.
 */
package com.ly.cloudpc.ui

import com.ly.cloudpc.ssh.SshConnection

internal fun openShellResult(connection: SshConnection): Result<SshConnection.Shell> =
    runCatching { connection.openShell() }
