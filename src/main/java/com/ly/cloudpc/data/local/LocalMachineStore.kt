/*
 * Keeps the local machine list in a single file encrypted by KeystoreCipher. Every public call
 * takes the lock and reads the whole file again, so no list is cached in memory. Each add or
 * remove rewrites the full list. A file that cannot be decrypted or parsed is deleted and read as
 * an empty list.
 */
package com.ly.cloudpc.data.local

import android.content.Context
import com.ly.cloudpc.security.KeystoreCipher
import com.ly.cloudpc.util.CrashReporter
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * 「仅本机」机器列表的本地加密持久化。
 *
 * 添加/删除写盘，重启后还原。落盘复用 [KeystoreCipher] 加密，密码高敏——绝不明文落盘。
 */
class LocalMachineStore(context: Context) {

    // 持有 ApplicationContext 供 CrashReporter 使用
    private val appContext = context.applicationContext
    private val dir = File(context.filesDir, "secure_cred").apply { mkdirs() }
    private val file = File(dir, "mine.dat")
    private val lock = Any()

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun all(): List<LocalMachine> = synchronized(lock) { read() }

    /**
     * all() releases the lock before this scan. If ids repeat, the first match wins.
     */
    fun find(id: String): LocalMachine? = all().firstOrNull { it.id == id }

    /** 添加一个已登记的「仅本机」。id 为空则生成；返回带 id 的记录。 */
    fun add(machine: LocalMachine): LocalMachine = synchronized(lock) {
        val list = read().toMutableList()
        // A blank id gets a new one, and a createdAt of zero or less becomes the current time. A
        // record whose id already exists is appended again, not replaced.
        val saved = machine.copy(
            id = machine.id.ifBlank { newId() },
            createdAt = if (machine.createdAt > 0) machine.createdAt else System.currentTimeMillis(),
        )
        list.add(saved)
        write(list)
        saved
    }

    fun remove(id: String): Boolean = synchronized(lock) {
        val list = read()
        val next = list.filterNot { it.id == id }
        // The file is written only when at least one record matched, and the result is true only
        // in that case.
        if (next.size != list.size) { write(next); true } else false
    }

    private fun read(): List<LocalMachine> {
        if (!file.isFile) return emptyList()
        val parsed = runCatching {
            val plain = KeystoreCipher.decrypt(file.readBytes()).toString(Charsets.UTF_8)
            json.decodeFromString(StoredList.serializer(), plain).items.map { it.toMachine() }
        }.getOrNull()
        // After the delete, later reads return empty until the next write creates the file again.
        if (parsed == null) runCatching { file.delete() }   // 解密/解析失败视为损坏残留，删除自愈
        return parsed ?: emptyList()
    }

    private fun write(list: List<LocalMachine>) {
        val payload = json.encodeToString(StoredList.serializer(),
            StoredList(items = list.map { Stored.from(it) }))
        // A failed write is reported, not thrown, so add still returns its record even though it
        // was not saved.
        runCatching { file.writeBytes(KeystoreCipher.encrypt(payload.toByteArray(Charsets.UTF_8))) }
            .onFailure { CrashReporter.recordAsync(appContext, "localMachineWrite", it) }
    }

    /**
     * Produces "local:" followed by the first 8 characters of a random UUID.
     */
    private fun newId(): String = "local:" + UUID.randomUUID().toString().take(8)
}
