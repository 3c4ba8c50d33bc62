/*
 * Checks SshConnection's host-key handling and password login against a MinaSshd on loopback. Each
 * test instance gets its own known_hosts file in a fresh temp directory. A first open with trust
 * stores the server's key, and later strict opens either succeed or fail with a classified
 * SshError. A second server on the same port has a new host key, so the remembered entry no longer
 * matches and the connection is refused.
 */
package com.ly.cloudpc.ssh

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SshConnectionTest {
    private val knownHosts = File(Files.createTempDirectory("ssh").toFile(), "known_hosts")

    /**
     * Pairs the connection with its open result, so a test can check the result and still close
     * the connection.
     */
    private fun open(port: Int, password: String = MinaSshd.PASSWORD, trust: Boolean = false) =
        SshConnection("127.0.0.1", port, MinaSshd.USER, password, knownHosts).let { it to it.open(trust) }

    @Test
    fun trustedKeyIsRememberedAndAChangedKeyOrBadPasswordIsRefused() {
        // Declared outside the first use block so the second server can bind the same port after
        // the first one stops.
        val port: Int
        MinaSshd().use { sshd ->
            port = sshd.port
            open(port, trust = true).first.close()
            assertTrue(knownHosts.readText().contains("[127.0.0.1]:$port"))
            // Known now: the strict open goes straight through, with no question.
            val (again, strict) = open(port)
            assertTrue(strict is SshConnection.OpenResult.Ready)
            again.close()
            val (_, badPassword) = open(port, password = "wrong")
            assertEquals(SshError.Kind.AuthFailed, (badPassword as SshConnection.OpenResult.Failed).error.kind)
        }
        // Same address, new host key: refused, not asked.
        MinaSshd(port).use {
            val (_, changed) = open(port)
            assertEquals(SshError.Kind.HostKeyChanged, (changed as SshConnection.OpenResult.Failed).error.kind)
        }
    }
}
