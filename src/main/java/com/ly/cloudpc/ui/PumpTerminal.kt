/*
 * Hands the shell to the view model's pump and returns when that call returns.
 */
package com.ly.cloudpc.ui

import com.ly.cloudpc.ssh.SshConnection

/** 在协程中运行终端 I/O 泵 */
internal suspend fun pumpTerminal(model: SshViewModel, shell: SshConnection.Shell) {
    model.pump(shell)
}
