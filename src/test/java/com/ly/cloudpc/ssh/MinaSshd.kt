package com.ly.cloudpc.ssh

import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory

/**
 * Apache MINA SSHD on loopback for the SSH tests: password login tester/secret (answered after [authDelayMs]),
 * exec through /bin/sh of [command] applied to the asked command, and a /bin/sh shell.
 */
class MinaSshd(port: Int = 0, authDelayMs: Long = 0, command: (String) -> String = { it }) : AutoCloseable {
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        this.port = port
        // A fresh in-memory host key on every start.
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        passwordAuthenticator = PasswordAuthenticator { user, password, _ ->
            Thread.sleep(authDelayMs)
            user == USER && password == PASSWORD
        }
        commandFactory = CommandFactory { channel, asked ->
            ProcessShellFactory("/bin/sh", "/bin/sh", "-c", command(asked)).createShell(channel)
        }
        shellFactory = ProcessShellFactory("/bin/sh", "/bin/sh", "-i")
        start()
    }

    val port: Int get() = server.port

    /** The host key's fingerprint in the SHA256:… form ssh prints. */
    val fingerprint: String
        get() = KeyUtils.getFingerPrint(server.keyPairProvider.loadKeys(null).first().public)

    override fun close() = server.stop(true)

    companion object {
        const val USER = "tester"
        const val PASSWORD = "secret"
    }
}
