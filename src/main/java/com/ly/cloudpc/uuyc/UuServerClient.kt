/*
 * Fetches a device list from a UUYC server with an HTTP GET and turns the outcome into a
 * UuFetchResult. fetchList checks the address, may point it at a /list endpoint through listUrl,
 * and calls request. request sets the headers and the token query, then maps the reply into the
 * private Raw type, which fetchList maps to OkList or Err. The bearer ticket is checked against
 * lyHost for each request. One OkHttpClient is shared by all calls.
 */
package com.ly.cloudpc.uuyc

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 请求 UUYC 服务器拿设备列表。
 *
 * 服务器地址只认 http:// 或 https:// 开头的。
 */
class UuServerClient(
    private val userAgent: String,
    /** LY 登录服务器的主机名，只有发往它的请求才带 LY 票据。 */
    private val lyHost: String?,
) {
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * bearerToken 是 LY 登录票据，token 是访问令牌。
     *
     * 两个都会带上；LY 票据**只发给 LY 自己的域名**。
     */
    fun fetchList(apiUrl: String, token: String, bearerToken: String?): UuFetchResult {
        val base = apiUrl.trim()
        if (base.isEmpty()) return UuFetchResult.Err("服务器地址为空")
        if (!base.startsWith("http://", ignoreCase = true) &&
            !base.startsWith("https://", ignoreCase = true)
        ) {
            return UuFetchResult.Err("服务器地址必须以 http:// 或 https:// 开头")
        }

        /**
         * 地址路径以 /uuyc 结尾时先请求它的 /list；
         * 返回 404 且改写过地址时，再按原地址请求一次。
         */
        val primary = listUrl(base)
        var response = request(primary, token, bearerToken)
        // Retries only when listUrl rewrote the address. For example, a 404 from /api/uuyc/list
        // retries /api/uuyc. Failures and other statuses are never retried.
        if (response is Raw.Http && response.status == 404 && primary != base) {
            response = request(base, token, bearerToken)
        }
        return when (val r = response) {
            is Raw.Failed -> UuFetchResult.Err(r.message)
            is Raw.Http -> UuFetchResult.Err(
                // 服务器给了 message 就不再附带返回原文。
                message = httpMessage(r.status, r.message),
                body = if (r.message == null) snippet(r.body) else null,
            )
            is Raw.Ok -> {
                // A null from parseList is the only case reported as "no UU devices found".
                val codes = UuResponseParser.parseList(r.body)
                if (codes == null) {
                    // 认不出设备列表时附上一段返回内容，便于排查。
                    UuFetchResult.Err("返回内容里找不到 UU 设备", body = snippet(r.body))
                } else {
                    UuFetchResult.OkList(codes)
                }
            }
        }
    }

    private sealed class Raw {
        data class Ok(val body: String) : Raw()
        data class Http(val status: Int, val message: String?, val body: String) : Raw()
        data class Failed(val message: String) : Raw()
    }

    /**
     * Yields Failed for both a malformed URL and a transport exception, and yields Http for any
     * non-2xx status.
     */
    private fun request(url: String, token: String, bearerToken: String?): Raw {
        val req = try {
            Request.Builder()
                .url(buildUrl(url, token))
                .header("Accept", "application/json, text/plain, */*")
                .header("User-Agent", userAgent)
                .apply {
                    // 只在目标是 LY 服务器的时候带票据。
                    if (!bearerToken.isNullOrBlank() && targetsLyServer(url)) {
                        header("Authorization", "Bearer ${bearerToken.trim()}")
                    }
                    // X-Token goes to any host whenever the token is non-blank, and buildUrl also
                    // puts the token in the query.
                    if (token.isNotBlank()) header("X-Token", token.trim())
                }
                .get()
                .build()
        } catch (e: Exception) {
            // 地址非法时在这里抛出。
            return Raw.Failed("服务器地址无效：${e.message ?: e.javaClass.simpleName}")
        }
        return try {
            http.newCall(req).execute().use { resp ->
                // peekBody 不会把 body 消费掉，最多读 256 KB。
                val body = resp.peekBody(256 * 1024).string()
                // Bodies of non-2xx replies are still scanned for a message field.
                if (resp.isSuccessful) Raw.Ok(body)
                else Raw.Http(resp.code, extractMessage(body), body)
            }
        } catch (e: Exception) {
            Raw.Failed("无法连接服务器：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * For example, "/api/uuyc/?x=1" becomes "/api/uuyc/list?x=1". An address OkHttp can't parse is
     * returned unchanged.
     */
    private fun listUrl(base: String): String {
        // 路径（去掉尾斜杠后）以 /uuyc 结尾时指向其 /list，否则原样返回。
        val url = base.toHttpUrlOrNull() ?: return base
        // The segment goes into the path, before any query; a trailing slash's empty segment is replaced.
        return if (url.encodedPath.trimEnd('/').endsWith("/uuyc")) url.newBuilder().addPathSegment("list").build().toString() else base
    }

    /**
     * Because "?:" binds looser than "+", the 401/403 login hint is added only when no message was
     * extracted.
     */
    private fun httpMessage(status: Int, message: String?): String =
        message?.let { "服务器返回 HTTP $status：$it" }
            ?: "服务器返回 HTTP $status" +
            when (status) {
                401, 403 -> "，需要登录 LY 账号或填写访问令牌"
                else -> ""
            }

    private fun buildUrl(base: String, token: String): String {
        if (token.isBlank()) return base
        // Leaves the address alone when a token parameter is already present, so it is never
        // duplicated.
        if (base.contains(Regex("[?&]token="))) return base
        val sep = when {
            !base.contains("?") -> "?"
            // Avoids a doubled separator. For example, "/list?" gets "token=…" directly, while
            // "/list?a=1" gets "&token=…".
            base.endsWith("?") || base.endsWith("&") -> ""
            else -> "&"
        }
        return base + sep + "token=" + URLEncoder.encode(token.trim(), Charsets.UTF_8.name())
    }

    /** 错误回显用：截短、去掉换行。 */
    private fun snippet(body: String): String {
        // Collapses every whitespace run to one space, so the result is at most 200 characters
        // plus "…".
        val oneLine = body.replace(Regex("\\s+"), " ").trim()
        return if (oneLine.length <= 200) oneLine else oneLine.take(200) + "…"
    }

    /**
     * 从返回里取 `"message"` 字段的内容；找不到或为空时返回 null。
     */
    private fun extractMessage(body: String): String? {
        // Takes the first string-valued "message" anywhere in the body, even inside nested
        // objects.
        val m = Regex("\"message\"\\s*:\\s*\"([^\"]*)\"").find(body) ?: return null
        return m.groupValues[1].trim().takeIf { it.isNotEmpty() }
    }

    /** LY 票据只给 LY 自己的域名。 */
    private fun targetsLyServer(url: String): Boolean {
        // When lyHost is null, the ticket is never sent. The host match is exact and
        // case-insensitive, ignoring port, so subdomains don't match.
        val expected = lyHost?.lowercase() ?: return false
        val actual = url.toHttpUrlOrNull()?.host?.lowercase() ?: return false
        return actual == expected
    }
}
