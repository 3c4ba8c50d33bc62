/*
 * Turns the text of an RDP connection log into a one-line Chinese reason for the disconnect, and
 * decides whether automatic retries should stop. explain runs the regex patterns over the whole
 * log in a fixed order and takes the last match of each. It returns the first translation a
 * describe function yields; only the ERRCONNECT step falls back to a generic message.
 * isCredentialRejection checks the last ERRCONNECT code and the last logon error against the two
 * sets at the bottom, and shouldStopRetrying applies it to both the native error and the log. The
 * object holds no mutable state, and @JvmField exposes the patterns and sets to Java as static
 * fields.
 */
package com.ly.cloudpc.rdp

/**
 * 把 WelneNia 的断开原因翻译成用户能看懂的中文。
 *
 * 逐类匹配、每类取**最后一次**命中，由高到低优先级：
 *   ERRINFO → ERRINFO（rdp_print_errinfo 行）→ 二级协议原因 → logon 错误 → ERRCONNECT_*。
 *
 * 未收录的 ERRCONNECT_* 码原样放进括注。
 */
object RdpDisconnectHint {

    // "rdp_set_error_info]: ERRINFO_XXX [0x%08X]"；"rdp_print_errinfo]: ERRINFO_XXX (0x%08X)" 作兜底。
    @JvmField
    val ERRINFO = Regex("""rdp_set_error_info\]:\s*(ERRINFO_[A-Z_]+)\s*\[0x[0-9a-fA-F]{8}\]""")
    /**
     * explain consults this pattern only when ERRINFO found no match or found a code with no
     * translation. The closing parenthesis must follow the name directly, so a code name
     * containing digits or lowercase letters matches nothing.
     */
    @JvmField
    val ERRINFO_ALT = Regex("""rdp_print_errinfo\]:\s*(ERRINFO_[A-Z_]+)\s*\(0x[0-9a-fA-F]{8}\)""")

    // DisconnectProviderUltimatum: reason: N（十进制数字）
    @JvmField
    val ULTIMATUM = Regex("""DisconnectProviderUltimatum:\s*reason:\s*(\d+)""")

    // "LogonErrorInfo: Data: 0x%08X Type: 0x%08X"，Data 与 Type 都是 8 位十六进制。
    @JvmField
    val LOGON_ERROR = Regex("""LogonErrorInfo:\s*Data:\s*0x([0-9a-fA-F]{8})\s+Type:\s*0x([0-9a-fA-F]{8})""")

    // ERRCONNECT_* 码。
    @JvmField
    val ERRCONNECT = Regex("""ERRCONNECT_[A-Z_]+""")

    /** WelneNia ERRCONNECT_* → 中文；未收录的码返回 null。 */
    fun describeErrconnect(code: String): String? = when (code) {
        "ERRCONNECT_CONNECT_FAILED" ->
            "接入地址拒绝连接（WelneNia: $code）\n端口没开或远程桌面服务未启动，确认服务器端 3389/映射端口在监听"
        "ERRCONNECT_CONNECT_TRANSPORT_FAILED" ->
            "接入地址接受连接，但远程桌面握手没有完成（WelneNia: $code）\n多半是映射后面的云电脑已关机/休眠，或端口映射代理掉线；先到网页控制台确认实例在运行，再用电脑上的远程桌面连同一个地址端口试一次"
        "ERRCONNECT_SECURITY_NEGO_CONNECT_FAILED" ->
            "安全层协商不上（WelneNia: $code）\n服务器要求的加密方式与客户端可用范围没有交集"
        "ERRCONNECT_MCS_CONNECT_INITIAL_ERROR" ->
            "远程主机会话服务应答异常（WelneNia: $code）\n重启服务器端 TermService 通常能恢复"
        "ERRCONNECT_TLS_CONNECT_FAILED" ->
            "TLS 握手失败（WelneNia: $code）\n服务器证书或 TLS 版本有问题，试试兼容模式或更新服务器端加密组件"
        "ERRCONNECT_DNS_NAME_NOT_FOUND" ->
            "接入地址解析失败（WelneNia: $code）\n域名写错或本机 DNS 拿不到记录"
        "ERRCONNECT_NO_OR_MISSING_CREDENTIALS" ->
            "客户端缺少登录凭据（WelneNia: $code）\n连接凭据可能已过期，返回后重新点连接即可"
        "ERRCONNECT_ACTIVATION_TIMEOUT" ->
            "服务器分配会话超时（WelneNia: $code）\n常见于会话残留或服务器负载高，稍后重试或让管理员清理会话"
        "ERRCONNECT_KDC_UNREACHABLE" ->
            "连不上域控（WelneNia: $code）\n域账号登录需要 KDC 可达，本机账号不受影响"
        "ERRCONNECT_AUTHENTICATION_FAILED" ->
            "网络级身份验证（NLA）被拒绝（WelneNia: $code）\n账号或凭据不被服务器接受，或域控不可达"
        "ERRCONNECT_ACCESS_DENIED" ->
            "服务器：拒绝访问（WelneNia: $code）"
        "ERRCONNECT_LOGON_FAILURE" ->
            "服务器拒绝登录（WelneNia: $code）\n账号或密码不对。域账号要写成 域\\用户名；本机账号可以试 .\\用户名；再确认账号没被锁定、密码没过期，并且允许通过远程桌面登录"
        "ERRCONNECT_WRONG_PASSWORD" ->
            "服务器：密码错误（WelneNia: $code）"
        "ERRCONNECT_PASSWORD_MUST_CHANGE" ->
            "服务器：账号被要求首次登录改密（WelneNia: $code）"
        "ERRCONNECT_PASSWORD_EXPIRED", "ERRCONNECT_PASSWORD_CERTAINLY_EXPIRED" ->
            "服务器：密码已过期，需要先在服务器端改密（WelneNia: $code）"
        "ERRCONNECT_ACCOUNT_LOCKED_OUT" ->
            "服务器：账户已被锁定（WelneNia: $code）"
        "ERRCONNECT_ACCOUNT_DISABLED" ->
            "服务器：账户已被禁用（WelneNia: $code）"
        "ERRCONNECT_ACCOUNT_EXPIRED" ->
            "服务器：账户已过期（WelneNia: $code）"
        "ERRCONNECT_LOGON_TYPE_NOT_GRANTED" ->
            "服务器不允许这种登录方式（WelneNia: $code）"
        "ERRCONNECT_INSUFFICIENT_PRIVILEGES" ->
            "该账号没有远程桌面登录权限（WelneNia: $code）\n把账号加入服务器端 Remote Desktop Users 组"
        else -> null
    }

    /** ERRINFO → 中文；未收录的码返回 null。 */
    fun describeErrinfo(code: String): String? = when (code) {
        "ERRINFO_ORPHANED_SESSION" -> "上一次会话被服务器判定为孤儿并已清理，重新连接即可"
        "ERRINFO_OUT_OF_SERVER_MEMORY" -> "远程主机内存不足，会话被服务器回收"
        "ERRINFO_LOGOFF_BY_USER" -> "远程主机已注销此会话（服务器空闲/时间限制，或同账号在别处登录挤掉了这次连接）\n重新连上一样的结果，需要在服务器端处理，不是 App 的问题"
        "ERRINFO_ACCOUNT_DISABLED" -> "远程主机：账户已被禁用"
        "ERRINFO_ACCOUNT_EXPIRED" -> "远程主机：账户已过期"
        "ERRINFO_ACCOUNT_RESTRICTION" -> "远程主机：账户有限制（登录时间/来源等）"
        "ERRINFO_WRONG_PASSWORD" -> "远程主机：密码错误"
        "ERRINFO_LOGIN_TIMED_OUT" -> "远程主机登录超时"
        "ERRINFO_DWM_CRASH" -> "远程主机的桌面窗口管理器崩溃，会话被强制结束"
        "ERRINFO_NO_RCAP_OR_RDPCGRAMMAR_SUPPORTED" -> "远程主机协议协商失败，试试兼容模式"
        "ERRINFO_UNKNOWN_RDPCAP_VERSION" -> "远程主机 RDP 能力版本协商失败"
        "ERRINFO_ENCRYPTION_MISMATCH" -> "加密级别与服务器要求不匹配"
        "ERRINFO_CERT_NOT_ALLOWED_BY_SMARTCARD_LOGON" -> "远程主机要求智能卡登录"
        "ERRINFO_RPC_UNREACHABLE" -> "远程主机会话服务无响应，请让管理员检查 TermService"
        "ERRINFO_SSL_INCOMPATIBLE" -> "远程主机不接受当前 TLS 版本，试试兼容模式"
        "ERRINFO_UPDATES_REQUIRED" -> "远程主机要求先安装更新才允许连接"
        else -> null
    }

    /** 二级协议原因（DisconnectProviderUltimatum: reason: N）→ 中文。 */
    fun describeUltimatum(reason: Int): String? = when (reason) {
        // Any reason other than 1 to 3 returns null, so explain moves on to the logon-error step.
        1 -> "本机主动断开了连接（客户端网络或本地操作）"
        2 -> "远程主机网络断开"
        3 -> "远程主机已注销此会话（服务器空闲/时间限制，或同账号在别处登录挤掉了这次连接）\n重新连上一样的结果，需要在服务器端处理，不是 App 的问题"
        else -> null
    }

    /** logon 错误 → 中文。只在 Type 为 0xFFFFFFFE 时按 Data 翻译，其余返回 null。 */
    fun describeLogonError(data: Int, type: Long): String? {
        // The type is compared as a Long because 0xFFFFFFFE does not fit in a positive Int. The
        // hex text "FFFFFFFE" parsed with toLongOrNull(16) gives 4294967294, which equals this
        // literal.
        if (type != 0xFFFFFFFEL) return null
        return when (data) {
            1 -> "远程主机：用户名或密码错误"
            5 -> "远程主机：账户无权访问（可能被禁用/限制）"
            6 -> "远程主机：账户已过期"
            7 -> "远程主机：密码已过期，需要立即修改"
            8 -> "远程主机：账户已被禁用"
            11 -> "远程主机：账户已被锁定"
            12 -> "远程主机：登录类型未被授权"
            else -> null
        }
    }

    /**
     * 把这次会话的断开原因摘成一行中文。识别不出来时返回 null。
     */
    fun explain(logText: String): String? {
        // Each `return it` inside let returns from explain itself. An unknown ERRINFO code yields
        // null and falls through to the next step rather than ending the search. If the log has
        // two ERRINFO lines, only the later one counts.
        ERRINFO.findAll(logText).lastOrNull()?.groupValues?.getOrNull(1)
            ?.let(::describeErrinfo)?.let { return it }
        ERRINFO_ALT.findAll(logText).lastOrNull()?.groupValues?.getOrNull(1)
            ?.let(::describeErrinfo)?.let { return it }
        // toIntOrNull returns null for a digit string too long for Int, and that skips this step.
        ULTIMATUM.findAll(logText).lastOrNull()?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.let(::describeUltimatum)?.let { return it }
        LOGON_ERROR.findAll(logText).lastOrNull()?.let { m ->
            val data = m.groupValues[1].toLongOrNull(16)?.toInt() ?: -1
            // The -1L fallback never equals the expected type, so a parse failure yields no logon
            // message.
            val type = m.groupValues[2].toLongOrNull(16) ?: -1L
            describeLogonError(data, type)?.let { return it }
        }
        // Any ERRCONNECT match ends the search with a message. explain therefore returns null only
        // when no step matched at all.
        ERRCONNECT.findAll(logText).lastOrNull()?.value?.let { code ->
            describeErrconnect(code)?.let { return it }
            // An unlisted code such as ERRCONNECT_FOO still produces a generic failure line that
            // includes the code.
            return "远程连接失败（WelneNia: $code）"
        }
        return null
    }

    /**
     * 文本里最后一个 ERRCONNECT 码或 logon 错误是否表示"凭据被服务器拒绝"——用户名/密码错、
     * 账户锁定过期禁用、登录类型被拒等，单靠再连接一次不会变好。
     */
    fun isCredentialRejection(text: String?): Boolean {
        // Null, empty or whitespace-only input never counts as a rejection.
        if (text.isNullOrBlank()) return false
        val errconnect = ERRCONNECT.findAll(text).lastOrNull()?.value
        // Only the last ERRCONNECT code is checked. If a non-credential code such as
        // ERRCONNECT_CONNECT_FAILED comes last, the method still goes on to check the logon error.
        if (errconnect != null && errconnect in CREDENTIAL_REJECTIONS) return true
        val m = LOGON_ERROR.findAll(text).lastOrNull() ?: return false
        // Unlike explain, any parse failure here ends with false instead of falling back to -1.
        val type = m.groupValues[2].toLongOrNull(16) ?: return false
        if (type != 0xFFFFFFFEL) return false
        val data = m.groupValues[1].toLongOrNull(16)?.toInt() ?: return false
        return data in CREDENTIAL_LOGON_ERRORS
    }

    /**
     * 非首次尝试（`attemptIndex > 0`）且原生错误或日志显示凭据被拒时，停止自动重试；
     * 第一次尝试总会发出去。
     */
    fun shouldStopRetrying(attemptIndex: Int, nativeError: String?, logText: String?): Boolean =
        attemptIndex > 0 && (isCredentialRejection(nativeError) || isCredentialRejection(logText))

    /**
     * ERRCONNECT_AUTHENTICATION_FAILED, ERRCONNECT_ACCESS_DENIED and ERRCONNECT_KDC_UNREACHABLE
     * are translated but are not in this set, so retries continue after them.
     */
    @JvmField
    val CREDENTIAL_REJECTIONS = setOf(
        "ERRCONNECT_LOGON_FAILURE",
        "ERRCONNECT_WRONG_PASSWORD",
        "ERRCONNECT_ACCOUNT_LOCKED_OUT",
        "ERRCONNECT_ACCOUNT_DISABLED",
        "ERRCONNECT_ACCOUNT_EXPIRED",
        "ERRCONNECT_PASSWORD_EXPIRED",
        "ERRCONNECT_PASSWORD_CERTAINLY_EXPIRED",
        "ERRCONNECT_PASSWORD_MUST_CHANGE",
        "ERRCONNECT_LOGON_TYPE_NOT_GRANTED",
        "ERRCONNECT_INSUFFICIENT_PRIVILEGES",
    )

    /**
     * The set holds exactly the Data values that describeLogonError translates, so every
     * translated logon error also stops retries.
     */
    @JvmField
    val CREDENTIAL_LOGON_ERRORS = setOf(1, 5, 6, 7, 8, 11, 12)
}
