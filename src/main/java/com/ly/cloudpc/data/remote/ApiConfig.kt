package com.ly.cloudpc.data.remote

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 接口地址与证书固定配置。
 *
 * 构造时校验 [baseUrl] 必须为 https，除非显式 [allowCleartext]。
 */
data class ApiConfig(
    /** 接口根路径，须为 https（[allowCleartext] 为 true 时除外）。 */
    val baseUrl: String,
    /** 证书公钥指纹（`sha256/<base64>`）列表；空表示不启用 pin。 */
    val certPins: List<String> = emptyList(),
    /** 为 true 时允许非 https 的 [baseUrl]。 */
    val allowCleartext: Boolean = false,
) {
    init {
        // The prefix check is case-sensitive.
        require(baseUrl.startsWith("https://") || allowCleartext) {
            "baseUrl 必须是 https，否则账号密码可能在传输中被窃听"
        }
    }

    /** [baseUrl] 的域名；无法解析时为 null。 */
    val host: String? get() = baseUrl.toHttpUrlOrNull()?.host

    /** 以去掉结尾 `/` 的 [baseUrl] 拼接 [path] 并附加查询参数；地址非法时抛出 IllegalStateException。 */
    internal fun url(path: String, vararg query: Pair<String, String>): HttpUrl {
        val base = baseUrl.trimEnd('/')
        val builder = base.plus(path).toHttpUrlOrNull()?.newBuilder()
            ?: error("非法接口地址: $base$path")
        // Keys repeated in query are appended, not replaced.
        query.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build()
    }
}
