package com.ly.cloudpc.ui

import com.ly.cloudpc.data.local.SshHost
import com.ly.cloudpc.ssh.SshConnection

/**
 * Only a Ready result hands the connection back, for connectTo to keep. NeedTrust and Failed close
 * it here, so callers never hold a connection that did not finish opening.
 */
internal suspend fun connectToOutcome(
    host: SshHost,
    model: SshViewModel,
    trustUnknownHostKey: Boolean,
): SshViewModel.OpenOutcome {
    val connection = SshConnection(
        host = host.host,
        port = host.port,
        user = host.username,
        password = host.password,
        knownHostsFile = model.container.sshKnownHosts,
    )
    return when (val r = connection.open(trustUnknownHostKey = trustUnknownHostKey)) {
        is SshConnection.OpenResult.Ready -> SshViewModel.OpenOutcome.Ready(connection)
        is SshConnection.OpenResult.NeedTrust -> {
            // 未就绪的连接不保留，直接关闭
            connection.close()
            SshViewModel.OpenOutcome.NeedTrust(r.fingerprint, r.detail)
        }
        is SshConnection.OpenResult.Failed -> {
            connection.close()
            SshViewModel.OpenOutcome.Failed(r.error)
        }
    }
}
