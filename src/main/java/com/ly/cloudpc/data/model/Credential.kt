package com.ly.cloudpc.data.model

import kotlinx.serialization.Serializable

/**
 * 内部凭据类型：统一存储 / 传递连接所需要的全部字段。
 */
@Serializable
data class Credential(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val domain: String? = null,
    val security: String? = null,
    /**
     * 规范化后的 epoch ms（[fromTicket] 已经把服务端的秒转换为毫秒）。
     */
    val expiresAt: Long,
    val ticketId: String? = null,
    val savedAt: Long = System.currentTimeMillis(),
    /**
     * 用户可见的对话框标题（机器名），可能为空。
     */
    val displayName: String? = null,
    /**
     * 机器标识，可能为空。
     */
    val machineId: String? = null,
    /**
     * 任务栏区域的用户引导提示。
     *
     * 语义上与 [displayName] 分离：
     * - [displayName] 是一级窗口标题（人读的对话框名），
     * - [serverWarning] 是任务栏 / 二级提示文案。
     *
     * 缺字段时为 null。
     */
    val serverWarning: String? = null,
) {
    /** 校验关键字段，缺失时返回缺字段名称列表；空表示可连接。 */
    fun missingFields(): List<String> = buildList {
        if (host.isBlank()) add("连接地址")
        // The ticket port is not range-checked, so out-of-range values are caught here.
        if (port !in 1..65535) add("端口")
        if (username.isBlank()) add("账号")
    }

    companion object {
        /**
         * 来自登录 ticket：
         *
         * - 空 host / username 或缺 password → null。
         * - 服务端 `expiresAt` 可能为 epoch 秒，这里做 < 1e12 → × 1000 的归一化，
         *   以便与 `System.currentTimeMillis()`（epoch 毫秒）直接比较。
         */
        fun fromTicket(t: TicketData): Credential? {
            val host = t.host?.trim()
            val username = t.username?.trim()
            val password = t.password
            if (host.isNullOrBlank()) return null
            if (username.isNullOrBlank()) return null
            // Only null is rejected here; an empty password is still accepted.
            if (password == null) return null
            return Credential(
                host = host,
                port = t.port ?: 3389,
                username = username,
                password = password,
                domain = t.domain?.trim()?.takeIf { it.isNotBlank() },
                security = t.security?.trim()?.takeIf { it.isNotBlank() },
                expiresAt = normalizeEpoch(t.expiresAt),
                ticketId = t.ticketId,
                serverWarning = t.warning?.trim()?.takeIf { it.isNotBlank() },
            )
        }

        /**
         * 把服务端可能下发的 epoch 秒（10 位）归一化为 epoch 毫秒（13 位）。
         * 缺失或非正时返回 `now + 120_000L`。
         */
        fun normalizeEpoch(raw: Long?): Long {
            // A missing, zero or negative expiry gives a 120-second window from the current time.
            if (raw == null || raw <= 0L) return System.currentTimeMillis() + 120_000L
            // Values below 10^12 are treated as epoch seconds and scaled up, so 1_700_000_000
            // becomes 1_700_000_000_000 ms; values already in milliseconds pass through unchanged.
            return if (raw < 1_000_000_000_000L) raw * 1000L else raw
        }
    }
}
