package com.ly.cloudpc.auth

/**
 * 注册 / 找回密码 / 改密 的前端输入校验规则.
 * 只做**即时反馈**, 通过返回 null, 不通过返回错误文案.
 */
object AuthRules {

    /** 极简邮箱正则. 这里只挡明显无效输入. */
    private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")

    /** 觉得太常见了的密码. */
    private val WEAK = setOf(
        "12345678", "123456789", "1234567890", "password", "password1",
        "qwerty123", "abc123456", "11111111", "88888888", "admin123",
        "iloveyou", "letmein1", "welcome1", "a1234567", "woaini1314",
    )

    // ---- 校验方法 -------------------------------------------------------------

    /**
     * 邮箱字段校验. 返回错误文案, 通过返回 null.
     *
     * (这里做非空 / 长度 / 格式三步.)
     */
    fun emailProblem(raw: String): String? {
        // Checks run on the trimmed, lowercased form, so surrounding spaces do not count toward
        // the 120 limit.
        val email = normalizeEmail(raw)
        return when {
            email.isEmpty() -> "请填写邮箱"
            email.length > 120 -> "邮箱太长"
            !EMAIL.matches(email) -> "邮箱格式不正确"
            else -> null
        }
    }

    /** 把裸邮箱字符串规整. 只做 trim + lower. */
    fun normalizeEmail(raw: String): String = raw.trim().lowercase()

    /**
     * 密码字段 (**注册 / 重置 / 改密 通用**).
     *
     * 返回错误文案. 通过返回 null.
     *
     * 规则.
     * - UTF-8 字节 ≥ 8, ≤ 72
     * - 不能含 C0 控制 / DEL
     * - 不能命中弱密码表 (大小写不敏感)
     * - 不能等于邮箱 @ 前的部分 (大小写不敏感)
     */
    fun passwordProblem(raw: String, email: String): String? {
        // Limits count UTF-8 bytes, not characters. Three CJK characters are 9 bytes and pass the
        // minimum.
        val bytes = raw.toByteArray(Charsets.UTF_8).size
        if (bytes < 8) return "密码至少 8 位"
        if (bytes > 72) return "密码最多 72 位"
        // 控制字符 (含 C0 / DEL).
        if (raw.any { it.code < 0x20 || it.code == 0x7f }) return "密码里不能有控制字符"
        // 弱密码表.
        val lower = raw.lowercase()
        // Compared in lowercase, so "Password" also matches. Entries in WEAK must be lowercase or
        // they never match.
        if (lower in WEAK) return "这个密码太常见了，换一个"
        // 等于邮箱名.
        if (email.isNotBlank() && lower == normalizeEmail(email).substringBefore('@')) {
            return "密码不能和邮箱名一样"
        }
        return null
    }

    /**
     * 6 位数字验证码校验.
     *
     * 通过返回 true; 失败 (长度 / 不是数字) 返回 false.
     */
    fun codeValid(raw: String): Boolean {
        // Surrounding spaces from a paste are accepted. Only ASCII 0-9 count, not other Unicode
        // digits.
        val s = raw.trim()
        return s.length == 6 && s.all { it in '0'..'9' }
    }

    // ---- 60s 重发冷却辅助 -----------------------------------------------------

    /**
     * 算上次重发到距离 60s 还剩多少秒. 过了或从未发送返回 0.
     *
     * 注意.
     * - [lastSentAtMs] = 上次发送时刻的 epoch 毫秒. 0 = 从未发送
     * - [nowMs] 默认 System.currentTimeMillis()
     */
    fun resendRemaining(lastSentAtMs: Long, nowMs: Long = System.currentTimeMillis()): Long {
        // Zero or negative means never sent, whatever nowMs is.
        if (lastSentAtMs <= 0L) return 0
        val endMs = lastSentAtMs + 60_000L
        val diffMs = endMs - nowMs
        // Rounds up: 1 ms left gives 1, 59001 ms gives 60. The label never shows 0 while still
        // blocked.
        return if (diffMs <= 0) 0 else (diffMs + 999L) / 1000L
    }

    /**
     * 倒计时文字.
     *
     * 这里只产剩余秒文字.
     */
    fun countdownLabel(seconds: Long): String {
        return "${seconds}s 后重发"
    }
}
