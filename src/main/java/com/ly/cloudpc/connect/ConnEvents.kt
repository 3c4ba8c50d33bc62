/*
 * Builds ConnEvent records for the probe, connect, disconnect and session stages, and runs every
 * detail text through sanitize before storing it. Probe outcomes map to short codes ("open",
 * "refused", "timeout", "dns", "unreachable"), connect uses "ok" or "fail", and disconnect reuses
 * its reason as the code. The functions share only the immutable regexes and label map defined at
 * the top.
 */
package com.ly.cloudpc.connect

import com.ly.cloudpc.data.model.ConnEvent

/**
 * 连接事件组装 + 脱敏. 纯函数无 IO.
 */
object ConnEvents {

    /**
     * Matches a key such as pwd, token or 密码, then "=", ":" or full-width "：", optional spaces and
     * the following non-space run; the whole pair is replaced, so "pwd=abc def" becomes "「已隐藏」
     * def".
     */
    private val secretLike = Regex(
        """(?i)(password|passwd|pwd|passcode|token|连接码|密码)[=:：]\s*\S+""",
    )
    private val CONTROL_CHARS = Regex("[\\p{Cntrl}]")
    private val REPEAT_SPACES = Regex("\\s{2,}")
    private val DISCONNECT_LABELS = mapOf(
        "user_exit" to "用户退出会话",
        "dropped" to "会话中断",
        "error" to "会话异常结束",
    )

    /**
     * 一键探测结果 -> probe 事件. 状态码即枚举.
     */
    fun fromProbe(result: ProbeResult, source: String): ConnEvent = when (result) {
        is ProbeResult.Online -> probe("open", "$source 端口可达", result.latencyMs)
        ProbeResult.Refused -> probe("refused", "$source 端口拒绝连接")
        ProbeResult.Timeout -> probe("timeout", "$source 端口无响应")
        ProbeResult.DnsFailed -> probe("dns", "$source 地址解析失败")
        is ProbeResult.Unreachable -> probe("unreachable", "$source 网络不可达 ${result.reason}")
    }

    /**
     * 会话页探测结果 -> probe 事件. [connected] 为真 = 端口可达.
     */
    fun sessionProbe(connected: Boolean, dnsFailed: Boolean, latencyMs: Long?): ConnEvent =
        when {
            // connected is checked before dnsFailed, so it wins when both are true; if neither is
            // set the event is reported as "timeout".
            connected -> probe("open", "会话页 端口可达", latencyMs)
            dnsFailed -> probe("dns", "会话页 地址解析失败", latencyMs)
            else -> probe("timeout", "会话页 端口无响应", latencyMs)
        }

    /**
     * detail can end up null when the text is empty or blank after sanitizing.
     */
    fun probe(code: String, detail: String, latencyMs: Long? = null): ConnEvent =
        ConnEvent(
            stage = "probe",
            code = code,
            detail = sanitize(detail),
            latencyMs = latencyMs,
        )

    fun connectOk(latencyMs: Long?, sessionKey: String?): ConnEvent =
        ConnEvent(
            stage = "connect",
            code = "ok",
            sessionKey = sessionKey,
            detail = sanitize("远程桌面握手成功"),
            latencyMs = latencyMs,
        )

    /**
     * A null reason falls back to the generic failure text before sanitizing.
     */
    fun connectFail(reason: String?, sessionKey: String?): ConnEvent =
        ConnEvent(
            stage = "connect",
            code = "fail",
            sessionKey = sessionKey,
            detail = sanitize(reason ?: "远程桌面连接失败"),
        )

    /**
     * reason becomes code unchanged. Detail order: explicit detail, known label, then reason
     * itself.
     */
    fun disconnect(reason: String, durationS: Long?, sessionKey: String?, detail: String?): ConnEvent =
        ConnEvent(
            stage = "disconnect",
            code = reason,
            durationS = durationS,
            sessionKey = sessionKey,
            detail = sanitize(detail ?: DISCONNECT_LABELS[reason] ?: reason),
        )

    /** 占用被释放或被人接手. */
    fun occupancyLost(sessionKey: String?): ConnEvent =
        ConnEvent(
            stage = "session",
            code = "occupancy_lost",
            sessionKey = sessionKey,
            detail = sanitize("占用被释放或被人接手"),
        )

    /** 脱敏: 控制符/空白清洗, 疑似密钥键值整段隐藏, 截 120. */
    fun sanitize(raw: String?): String? {
        // Control characters become spaces before trim and collapse, so "a\n\tb" turns into "a  b"
        // and then "a b".
        val s = raw?.replace(CONTROL_CHARS, " ")?.trim()?.replace(REPEAT_SPACES, " ")
        // Null or whitespace-only input yields null rather than an empty string.
        if (s.isNullOrEmpty()) return null
        val masked = secretLike.replace(s) { "「已隐藏」" }
        // Output is at most 120 characters: 119 plus "…". Masking runs first, so a key near the
        // cut is still hidden.
        return if (masked.length <= 120) masked else masked.take(119) + "…"
    }
}
