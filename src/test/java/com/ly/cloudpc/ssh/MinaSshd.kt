package com.ly.cloudpc.ssh

import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory

/** Apache MINA SSHD on loopback for the SSH tests: password login tester/secret, exec and shell through /bin/sh. */
class MinaSshd(port: Int = 0) : AutoCloseable {
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        this.port = port
        // A fresh in-memory host key on every start.
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
        commandFactory = CommandFactory { channel, command ->
            ProcessShellFactory("/bin/sh", "/bin/sh", "-c", command).createShell(channel)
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
