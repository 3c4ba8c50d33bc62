package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id and name has a default, so a payload lacking them still decodes.
 */
@Serializable
data class PcSummary(
    val id: String,
    val name: String,
    val region: String? = null,
    val os: String? = null,
    val status: String = "unknown",
    @SerialName("last_connected_at") val lastConnectedAt: Long? = null,
    @SerialName("rdp_host") val rdpHost: String? = null,
    @SerialName("rdp_port") val rdpPort: Int? = null,
    @SerialName("in_use") val inUse: Boolean = false,
    @SerialName("in_use_by") val inUseBy: String? = null,
    @SerialName("in_use_since") val inUseSince: Long? = null,
    /** True when the current caller is the one holding this PC's session. */
    @SerialName("in_use_mine") val inUseMine: Boolean = false,
    /** Backend hint that the PC's RDP target is likely unreachable. */
    @SerialName("down_suspect") val downSuspect: Boolean = false,
    /** Short human-readable diagnosis paired with `down_suspect`. */
    @SerialName("down_hint") val downHint: String? = null,
) {
    /**
     * Only ids starting with "local:" count as local, and the prefix check is case-sensitive.
     */
    val isLocal: Boolean get() = id.startsWith("local:")

    /** RDP (host, port) pair if the trimmed host is non-empty and the port is in 1..65535, else null. */
    val probeTarget: Pair<String, Int>?
        get() {
            val h = rdpHost?.trim() ?: return null
            val p = rdpPort ?: return null
            if (h.isEmpty() || p !in 1..65535) return null
            return h to p
        }

    /**
     * Matching ignores case, so "Running" and "RUNNING" both give RUNNING. Any value not listed,
     * including the default "unknown", falls to UNKNOWN.
     */
    val statusEnum: PcStatus
        get() = when (status.lowercase()) {
            "running", "online", "ready" -> PcStatus.RUNNING
            "stopped", "offline", "shutdown" -> PcStatus.STOPPED
            "starting", "pending", "creating", "booting" -> PcStatus.STARTING
            else -> PcStatus.UNKNOWN
        }
}
