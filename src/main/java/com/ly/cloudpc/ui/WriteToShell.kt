package com.ly.cloudpc.ui

import com.ly.cloudpc.ssh.SshConnection

/**
 * runCatching catches every Throwable from write, so a closed or failing shell never throws to the
 * caller; the text is just dropped.
 */
internal fun writeToShell(shell: SshConnection.Shell, text: String) {
    // Write failures are ignored.
    runCatching { shell.write(text) }
}
