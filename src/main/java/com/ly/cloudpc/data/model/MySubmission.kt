/*
 * Holds one computer the user submitted, deserialized from snake_case keys, with defaults filling
 * absent fields (port 3389, audit status "pending", empty strings). The computed properties below
 * are derived from these raw fields on every access, so editability depends only on the parsed
 * audit status.
 */
package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 我提交的电脑（含审核态与连接信息）。
 */
@Serializable
data class MySubmission(
    val id: String,
    val name: String,
    val region: String? = null,
    val os: String? = null,
    @SerialName("rdp_host") val rdpHost: String = "",
    @SerialName("rdp_port") val rdpPort: Int = 3389,
    @SerialName("rdp_user") val rdpUser: String = "",
    @SerialName("rdp_domain") val rdpDomain: String? = null,
    val security: String? = null,
    @SerialName("audit_status") val auditStatus: String = "pending",
    val usable: Boolean = false,
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("submitted_at") val submittedAt: Long? = null,
    @SerialName("reviewed_at") val reviewedAt: Long? = null,
    // 服务端只存密码指纹；passwordless=无密码待补。
    @SerialName("password_fingerprint") val passwordFingerprint: String = "",
    val passwordless: Boolean = false,
) {
    /**
     * Re-parsed through AuditStatus.of on each read, since the raw string is what gets serialized.
     */
    val audit: AuditStatus get() = AuditStatus.of(auditStatus)
    /** 待审 / 驳回可编辑；其余状态不可改。 */
    val editable: Boolean get() = audit == AuditStatus.PENDING || audit == AuditStatus.REJECTED
    /** 是否作为可用机器列出。 */
    val listedAsMachine: Boolean get() = usable
    /**
     * Omits rdpDomain; e.g. user "admin", host "pc1", port 3390 gives "admin@pc1:3390", while
     * empty defaults give "@:3389".
     */
    fun displayTarget(): String = "$rdpUser@$rdpHost:$rdpPort"
}
