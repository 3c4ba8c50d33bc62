/*
 * Holds one locally registered machine's connection details, and toSummary converts it into a
 * PcSummary for display alongside other machines.
 */
package com.ly.cloudpc.data.local

import com.ly.cloudpc.data.model.PcSummary

/** 「仅本机」机器：持久化在本地（加密存储）。 */
data class LocalMachine(
    val id: String = "",          // local:<uuid-prefix>
    val name: String,
    val host: String,
    val port: Int = 3389,
    val username: String,
    val password: String,         // 高敏：经 KeystoreCipher 加密落盘
    val domain: String? = null,
    val security: String? = null,
    val createdAt: Long = 0,
) {
    /**
     * The label is fixed to "仅本机" and the status to "running", with null between them; username,
     * password and domain are not passed on.
     */
    fun toSummary(): PcSummary = PcSummary(
        id,
        name,
        "仅本机",
        null,
        "running",
        rdpHost = host,
        rdpPort = port,
    )
}
