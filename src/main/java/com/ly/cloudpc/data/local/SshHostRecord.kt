/*
 * Serializable copy of SshHost with the same seven fields, which toHost and from copy one to one
 * in each direction; createdAt falls back to 0 when it is missing.
 */
package com.ly.cloudpc.data.local

import kotlinx.serialization.Serializable

@Serializable
data class SshHostRecord(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val createdAt: Long = 0L
) {
    fun toHost() = SshHost(id, name, host, port, username, password, createdAt)

    companion object {
        fun from(h: SshHost) = SshHostRecord(
            h.id, h.name, h.host, h.port, h.username, h.password, h.createdAt
        )
    }
}
