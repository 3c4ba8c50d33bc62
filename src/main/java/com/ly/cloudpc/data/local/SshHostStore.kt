/*
 * Keeps the SSH host list in one encrypted file under the app's files directory, as JSON through
 * SshListFile. Each change reads the whole list, edits it in memory and rewrites the whole file
 * while holding lock, so calls on one store instance run one at a time. Write failures are
 * reported through CrashReporter rather than thrown.
 */
package com.ly.cloudpc.data.local

import android.content.Context
import com.ly.cloudpc.security.KeystoreCipher
import com.ly.cloudpc.util.CrashReporter
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * SSH 主机本地加密存储
 */
class SshHostStore(context: Context) {
    private val appContext = context.applicationContext
    private val dir = File(context.filesDir, "secure_cred").apply { mkdirs() }
    private val file = File(dir, "ssh_hosts.dat")
    private val lock = Any()

    /**
     * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults writes
     * createdAt even when it is 0.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun all(): List<SshHost> = synchronized(lock) { read() }
    fun find(id: String): SshHost? = all().find { it.id == id }

    fun add(host: SshHost): SshHost = synchronized(lock) {
        val cur = read().toMutableList()
        // A blank id gets a new one and a createdAt of 0 or less becomes the current time;
        // existing ids are not checked, so a repeated id is appended.
        val saved = host.copy(
            id = if (host.id.isBlank()) newId() else host.id,
            createdAt = if (host.createdAt > 0) host.createdAt else System.currentTimeMillis()
        )
        cur.add(saved)
        write(cur)
        saved
    }

    fun update(host: SshHost): Boolean = synchronized(lock) {
        val cur = read()
        // An unknown id returns false without writing; every entry with that id is replaced in
        // place.
        if (cur.none { it.id == host.id }) return@synchronized false
        write(cur.map { if (it.id == host.id) host else it })
        true
    }

    fun remove(id: String): Boolean = synchronized(lock) {
        val cur = read()
        val next = cur.filterNot { it.id == id }
        // An unchanged size means nothing matched, so the file is not rewritten.
        if (next.size == cur.size) false else {
            write(next)
            true
        }
    }

    // An unreadable or corrupt file is discarded and treated as empty.
    private fun read(): List<SshHost> {
        if (!file.isFile) return emptyList()
        return runCatching {
            val plain = String(KeystoreCipher.decrypt(file.readBytes()), Charsets.UTF_8)
            json.decodeFromString(SshListFile.serializer(), plain).items.map { it.toHost() }
        }.getOrElse {
            runCatching { file.delete() }
            emptyList()
        }
    }

    private fun write(list: List<SshHost>) {
        val listFile = SshListFile(items = list.map { SshHostRecord.from(it) })
        val payload = json.encodeToString(SshListFile.serializer(), listFile)
        runCatching {
            file.writeBytes(KeystoreCipher.encrypt(payload.toByteArray(Charsets.UTF_8)))
        }.onFailure { CrashReporter.recordAsync(appContext, "sshHostWrite", it) }
    }

    /**
     * Takes the first eight hex characters of a random UUID.
     */
    private fun newId(): String = "ssh:" + UUID.randomUUID().toString().take(8)
}
