/*
 * Closes a shell and returns any close failure as a failed Result instead of throwing it.
 */
package com.ly.cloudpc.ui

import com.ly.cloudpc.ssh.SshConnection

internal fun closeShellResult(shell: SshConnection.Shell): Result<Unit> = runCatching { shell.close() }
