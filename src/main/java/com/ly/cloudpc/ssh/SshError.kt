package com.ly.cloudpc.ssh

/**
 * SSH 出错归类：把 JSch / 网络异常的描述归成几类，并给出给用户看的提示。
 */
object SshError {

    enum class Kind { Timeout, AuthFailed, Refused, Dns, Unreachable, UnknownHostKey, HostKeyChanged, Other }

    /** [hint] 给用户看，[detail] 是原始描述。 */
    data class Classified(val kind: Kind, val hint: String, val detail: String)

    fun classify(message: String?): Classified {
        val detail = message ?: ""
        val m = detail.lowercase()
        val kind = when {
            "hostkey has been changed" in m || "host key has been changed" in m -> Kind.HostKeyChanged
            "unknownhostkey" in m || "reject hostkey" in m -> Kind.UnknownHostKey
            "auth fail" in m || "auth cancel" in m || "userauth fail" in m ||
                "too many authentication failures" in m -> Kind.AuthFailed
            "unknownhostexception" in m || "name or service not known" in m ||
                "no address associated" in m || "nodename nor servname" in m -> Kind.Dns
            "timeout" in m || "timed out" in m -> Kind.Timeout
            "unreachable" in m || "no route to host" in m -> Kind.Unreachable
            "refused" in m -> Kind.Refused
            else -> Kind.Other
        }
        val hint = when (kind) {
            Kind.Timeout -> "连接超时，请检查地址、端口和网络。"
            Kind.AuthFailed -> "用户名或密码不对，服务器拒绝登录。"
            Kind.Refused -> "服务器拒绝连接，请确认 SSH 服务已开启、端口填对。"
            Kind.Dns -> "找不到这个地址，请检查域名是否写对。"
            Kind.Unreachable -> "网络不通，连不到这台服务器。"
            Kind.UnknownHostKey -> "这台服务器的主机指纹还没确认过。"
            Kind.HostKeyChanged -> "服务器的主机指纹和上次保存的不一样，为安全起见已拒绝连接。"
            Kind.Other -> if (detail.isBlank()) "连接出错了。" else "连接出错：${detail.take(160)}"
        }
        return Classified(kind, hint, detail)
    }

    /** 从 JSch 未知主机密钥的描述（"… key fingerprint is SHA256:…"）里取出指纹；没有就返回 null。 */
    fun fingerprintOf(message: String?): String? {
        if (message == null) return null
        return Regex("fingerprint is\\s+(\\S+)", RegexOption.IGNORE_CASE).find(message)
            ?.groupValues?.get(1)?.trimEnd('.')?.ifEmpty { null }
    }
}
