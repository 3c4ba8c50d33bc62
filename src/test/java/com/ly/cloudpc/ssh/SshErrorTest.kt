/*
 * Checks two parsers against sample error texts in the style JSch produces. The first test checks
 * which SshError.Kind each message maps to. The second checks that fingerprintOf pulls the
 * host-key fingerprint out of an unknown-key message and gives null otherwise.
 */
package com.ly.cloudpc.ssh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SshErrorTest {
    @Test
    fun classifiesJschMessages() {
        val cases = mapOf(
            "Auth fail for methods 'password,keyboard-interactive'" to SshError.Kind.AuthFailed,
            "java.net.ConnectException: Connection refused" to SshError.Kind.Refused,
            "java.net.UnknownHostException: nohost.invalid: Name or service not known" to SshError.Kind.Dns,
            "java.net.ConnectException: Network is unreachable" to SshError.Kind.Unreachable,
            "java.net.NoRouteToHostException: No route to host" to SshError.Kind.Unreachable,
            "java.net.SocketTimeoutException: Connect timed out" to SshError.Kind.Timeout,
            "timeout: socket is not established" to SshError.Kind.Timeout,
            "UnknownHostKey: [h]:22. ECDSA key fingerprint is SHA256:abc" to SshError.Kind.UnknownHostKey,
            "HostKey has been changed: [h]:22" to SshError.Kind.HostKeyChanged,
            "session is down" to SshError.Kind.Other,
            null to SshError.Kind.Other,
        )
        // The message is the assertion's label, so a failing case names the input that was
        // misread, including the null one.
        cases.forEach { (message, kind) -> assertEquals(message, kind, SshError.classify(message).kind) }
        // A null message still gives a non-null detail, the empty string, not null.
        assertEquals("", SshError.classify(null).detail)
    }

    @Test
    fun fingerprintFromUnknownHostKeyMessage() {
        assertEquals(
            "SHA256:n4P0pq1L/0bUw+qQxYx0Gx5P3WZ2l5b1I8dYy2mR0aE",
            SshError.fingerprintOf("UnknownHostKey: [127.0.0.1]:2222. ECDSA key fingerprint is SHA256:n4P0pq1L/0bUw+qQxYx0Gx5P3WZ2l5b1I8dYy2mR0aE."),
        )
        // The colon-separated hex form is taken as well, and it has no trailing period. The SHA256
        // case above shows that a trailing period is left out of the result.
        assertEquals("9d:38:5b:83", SshError.fingerprintOf("UnknownHostKey: h. RSA key fingerprint is 9d:38:5b:83"))
        assertNull(SshError.fingerprintOf("Auth fail"))
        assertNull(SshError.fingerprintOf(null))
    }
}
