/*
 * Closes the shell and drops any close error, where closeShellResult returns that error instead.
 */
package com.ly.cloudpc.ui

import com.ly.cloudpc.ssh.SshConnection

internal suspend fun stopShell(shell: SshConnection.Shell) {
    runCatching { shell.close() }
}
