package com.ly.cloudpc.security

import com.ly.cloudpc.data.model.Credential
import java.util.concurrent.ConcurrentHashMap

/** 连接凭据只在内存里按电脑 id 缓存；过期（[Credential.expiresAt]）的不再返回。 */
class CredentialMemoryCache {
    private val map = ConcurrentHashMap<String, Credential>()

    fun get(pcId: String): Credential? {
        val cred = map[pcId] ?: return null
        if (cred.expiresAt <= System.currentTimeMillis()) {
            map.remove(pcId, cred)
            return null
        }
        return cred
    }

    fun put(pcId: String, credential: Credential) {
        map[pcId] = credential
    }

    fun invalidate(pcId: String) {
        map.remove(pcId)
    }

    fun clear() = map.clear()
}
