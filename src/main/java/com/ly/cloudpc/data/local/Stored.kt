/*
 * Serializable copy of a LocalMachine's nine fields: from builds it from a machine and toMachine
 * rebuilds one, so machines round-trip through this type.
 */
package com.ly.cloudpc.data.local

import kotlinx.serialization.Serializable

@Serializable
internal data class Stored(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val domain: String? = null,
    val security: String? = null,
    val createdAt: Long = 0L,
) {
    /**
     * Fields are passed by position, so both constructors must keep the same parameter order.
     */
    fun toMachine() = LocalMachine(id, name, host, port, username, password, domain, security, createdAt)
    companion object {
        fun from(m: LocalMachine) = Stored(m.id, m.name, m.host, m.port, m.username, m.password, m.domain, m.security, m.createdAt)
    }
}
