package com.ly.cloudpc.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ly.cloudpc.data.local.LocalMachine
import com.ly.cloudpc.data.local.LocalMachineStore
import com.ly.cloudpc.data.local.SshHost
import com.ly.cloudpc.data.local.SshHostStore
import com.ly.cloudpc.data.model.Credential
import com.ly.cloudpc.stubs.AndroidKeyStoreStandIn
import com.ly.cloudpc.util.CrashReporter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Local records encrypted through the keystore key, the token store, the credential cache and crash records. */
@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val secretDir get() = File(ctx.filesDir, "secure_cred")

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun localMachinesSurviveARestartEncryptedAndACorruptFileIsDropped() {
        // Added machines receive an id prefixed with "local:".
        val saved = LocalMachineStore(ctx).add(LocalMachine(name = "家里", host = "10.0.0.5", username = "me", password = "s3cret-pw"))
        assertTrue(saved.id.startsWith("local:"))
        assertEquals(listOf(saved), LocalMachineStore(ctx).all())
        val file = File(secretDir, "mine.dat")
        // ISO_8859_1 maps each byte to one character, so the raw file can be searched for the
        // password text.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("s3cret-pw"))
        assertTrue(LocalMachineStore(ctx).remove(saved.id))
        assertEquals(emptyList<LocalMachine>(), LocalMachineStore(ctx).all())

        // Forty bytes of 7 cannot be decrypted; the store returns an empty list and deletes the
        // file.
        file.writeBytes(ByteArray(40) { 7 })
        assertEquals(emptyList<LocalMachine>(), LocalMachineStore(ctx).all())
        assertFalse(file.exists())
    }

    @Test
    fun sshHostsRoundTripUpdateAndCorruptFile() {
        val store = SshHostStore(ctx)
        val h = store.add(SshHost(name = "srv", host = "127.0.0.1", port = 2222, username = "root", password = "pw-ssh"))
        // update returns true for an existing id, and a new instance reads the renamed host back.
        assertTrue(store.update(h.copy(name = "srv2")))
        assertEquals(listOf(h.copy(name = "srv2")), SshHostStore(ctx).all())
        val file = File(secretDir, "ssh_hosts.dat")
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("pw-ssh"))
        // A plaintext file is not accepted and reads as no hosts.
        file.writeText("not encrypted")
        assertEquals(emptyList<SshHost>(), SshHostStore(ctx).all())
    }

    @Test
    fun tokenIsStoredEncryptedAndCleared() {
        val store = SecureTokenStore(ctx)
        assertNull(store.token)
        store.token = "tok-123"
        assertEquals("tok-123", SecureTokenStore(ctx).token)
        // All raw preference values are joined so that the token can be searched for in whatever
        // form it was stored.
        val raw = ctx.getSharedPreferences("ly_cloudpc_secure", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw.contains("tok-123"))
        store.clear()
        assertNull(SecureTokenStore(ctx).token)
    }

    @Test
    fun expiredCredentialsAreNotReturned() {
        val cache = CredentialMemoryCache()
        val live = Credential(host = "h", port = 3389, username = "u", password = "p", expiresAt = System.currentTimeMillis() + 60_000)
        cache.put("a", live)
        // Expiry is an absolute epoch-millisecond time; one millisecond in the past already hides
        // the entry.
        cache.put("b", live.copy(expiresAt = System.currentTimeMillis() - 1))
        assertEquals(live, cache.get("a"))
        assertNull(cache.get("b"))
        // invalidate removes a live entry as well.
        cache.invalidate("a")
        assertNull(cache.get("a"))
    }

    @Test
    fun crashRecordShowsUntilAcknowledged() {
        assertNull(CrashReporter.latest(ctx))
        // The record is written asynchronously, so latest() is polled every 20 ms for up to 5
        // seconds.
        CrashReporter.recordAsync(ctx, "localMachineWrite", IllegalStateException("disk full"))
        var latest = CrashReporter.latest(ctx)
        val deadline = System.currentTimeMillis() + 5_000
        while (latest == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            latest = CrashReporter.latest(ctx)
        }
        assertNotNull(latest)
        assertTrue(latest!!.second.contains("localMachineWrite"))
        assertTrue(latest.second.contains("disk full"))
        // Acknowledging by the record's first component hides it from latest().
        CrashReporter.acknowledge(latest.first)
        assertNull(CrashReporter.latest(ctx))
    }
}
