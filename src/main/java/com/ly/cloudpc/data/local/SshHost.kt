package com.ly.cloudpc.data.local

/** SSH 终端主机。 */
data class SshHost(
    val id: String = "",
    val name: String,
    val host: String,
    val port: Int = 22,
    val username: String,
    val password: String,
    val createdAt: Long = 0,
)
