/*
 * Parses the server's audit_status text: of() trims and lower-cases first, so " Approved " gives
 * APPROVED and anything unlisted UNKNOWN.
 */
package com.ly.cloudpc.data.model

/** 提交记录的审核状态（服务端 `audit_status`）。 */
enum class AuditStatus {
    PENDING,
    APPROVED,
    REJECTED,
    UNKNOWN;

    companion object {
        /** 忽略大小写与首尾空白；未知取值为 [UNKNOWN]。 */
        fun of(raw: String): AuditStatus = when (raw.trim().lowercase()) {
            "pending" -> PENDING
            "approved" -> APPROVED
            "rejected" -> REJECTED
            else -> UNKNOWN
        }
    }
}
