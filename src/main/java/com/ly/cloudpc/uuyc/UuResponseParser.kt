/*
 * Extracts connection codes, each a device id plus a code, from raw response bodies of several
 * shapes. parseList tries JSON first: collect gathers every object in the tree, toCode maps each
 * one through normalized key aliases, and duplicates are removed. Non-JSON bodies go to parseText
 * for key=value lines, then parseLoose for regex searches or a bare two-token pair. norm,
 * isValidValue and STATUS_CODE_VALUES are shared by these paths so keys and values are judged
 * alike.
 */
package com.ly.cloudpc.uuyc

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 解析 UU 云控裸响应中的 连接码/设备。
 *
 * 除结构化 JSON 外，也支持 "设备ID=...\n验证码=..." 这样的文本。
 * `code` 字段有歧义（可能是状态码 "200"/"0"），已用 STATUS_CODE_VALUES/message 共现排除。
 */
object UuResponseParser {

    val json = Json { isLenient = true }

    /**
     * Entries are in norm output form and in priority order: the first alias with a valid value
     * wins.
     */
    val DEVICE_KEYS = listOf(
        "deviceid", "deviceaccount", "devicecode", "devicesn", "deviceno",
        "设备id", "设备账号", "设备编号", "设备码", "账号", "account", "id", "uuid", "uid"
    )
    val CODE_KEYS = listOf(
        "code", "connectcode", "connectioncode", "verifycode", "verificationcode",
        "连接码", "设备验证码", "验证码", "password", "pwd", "passcode", "密码"
    )
    /**
     * A "code" value of "0" or "200" may be a response status rather than a connection code.
     */
    private val STATUS_CODE_VALUES = setOf("0", "200")

    /** 从响应体解析出 0~N 条连接码；空响应或认不出的文本返回 null。会自动剥 BOM、兜底 JSON/文本/loose。 */
    fun parseList(body: String): List<UuCode>? {
        val cleaned = body.trim().trimStart('\uFEFF')
        if (cleaned.isEmpty()) return null
        // JSON that parses but holds no codes returns an empty list here rather than null, and the
        // text parsers are not tried.
        parseJsonCodes(cleaned)?.let { return it }
        return (parseText(cleaned) ?: parseLoose(cleaned))?.let { listOf(it) }
    }

    fun parseJsonCodes(text: String): List<UuCode>? {
        val root = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return null
        val results = mutableListOf<JsonObject>()
        collect(root, results, 0)
        val codes = results.mapNotNull { toCode(it) }
        // The NUL separator keeps pairs apart, so "a"+"bc" and "ab"+"c" are not treated as
        // duplicates.
        return codes.distinctBy { "${it.deviceId}\u0000${it.code}" }
    }

    fun collect(value: JsonElement, out: MutableList<JsonObject>, depth: Int) {
        // The root is depth 0, so objects nested more than six levels below it are never
        // collected.
        if (depth > 6) return
        when (value) {
            is JsonObject -> {
                // A parent is added before its children, so outer objects come first in the
                // result.
                out.add(value)
                value.values.forEach { collect(it, out, depth + 1) }
            }
            is JsonArray -> value.forEach { collect(it, out, depth + 1) }
            else -> Unit
        }
    }

    fun toCode(obj: JsonObject): UuCode? {
        // If two keys normalize to the same string, the later entry overwrites the earlier one.
        val normalized = obj.mapKeys { norm(it.key) }

        val deviceId = DEVICE_KEYS.firstNotNullOfOrNull { key ->
            asText(normalized[key])?.takeIf { isValidValue(it) }
        }
        val code = CODE_KEYS.firstNotNullOfOrNull { key ->
            val value = asText(normalized[key])?.takeIf { isValidValue(it) } ?: return@firstNotNullOfOrNull null
            // For {"code":"200","msg":"ok","verifyCode":"x"} the status code is skipped and "x" is
            // taken from verifycode.
            if (isStatusField(obj, key, value)) return@firstNotNullOfOrNull null
            value
        }

        if (deviceId == null || code == null) return null

        val controlledLogin = asText(normalized["controlledlogin"])?.let {
            it == "1" || it.equals("true", true) || it.equals("yes", true)
        }
        // The first present key is used even if it is not numeric; values above 10,000,000,000 are
        // read as milliseconds, so 1700000000000 becomes 1700000000.
        val expiresAt = (normalized["expiresat"] ?: normalized["expire"] ?: normalized["expires"])
            ?.let { asLong(it) }
            ?.let { if (it > 10_000_000_000L) it / 1000L else it }
        val name = asText(normalized["name"] ?: normalized["remark"] ?: normalized["title"]).orEmpty()

        return UuCode(
            deviceId = deviceId,
            code = code,
            controlledLogin = controlledLogin,
            expiresAt = expiresAt,
            name = name
        )
    }

    fun parseText(text: String): UuCode? {
        var deviceId: String? = null
        var code: String? = null
        var controlledLogin: Boolean? = null
        var expiresAt: Long? = null

        // Each line must match key [=:] value, where the key has no '=', ':' or whitespace; "设备ID
        // = abc" gives key "设备id" and value "abc".
        text.split(Regex("[\\r\\n]+")).forEach { raw ->
            val m = Regex("^\\s*([^=:\\s]+)\\s*[=:]\\s*(.+?)\\s*$").matchEntire(raw.trim()) ?: return@forEach
            val key = norm(m.groupValues[1])
            // Surrounding quotes and a trailing comma or semicolon are stripped.
            val value = m.groupValues[2].trim().trim('"', '\'', ',', ';')

            when {
                // The first valid device id and code win; later lines with the same role are
                // ignored.
                key in DEVICE_KEYS && deviceId == null && isValidValue(value) -> deviceId = value
                key in CODE_KEYS && code == null && isValidValue(value) -> {
                    // Unlike the JSON path, a status-like "code" is dropped without needing a
                    // message key.
                    if (!(key == "code" && value in STATUS_CODE_VALUES)) code = value
                }
                // Later lines overwrite this, and "yes" is not accepted here, unlike in toCode.
                key == "controlledlogin" -> controlledLogin = (value == "1" || value.equals("true", true))
                key in setOf("expiresat", "expire", "expires") ->
                    expiresAt = value.toLongOrNull()?.let { if (it > 10_000_000_000L) it / 1000L else it }
            }
        }

        val d = deviceId ?: return null
        val c = code ?: return null
        return UuCode(deviceId = d, code = c, controlledLogin = controlledLogin, expiresAt = expiresAt)
    }

    /** loose 兜底："设备ID(空格)连接码" 或 "deviceId: x, verify_code: y" 这类文本。 */
    fun parseLoose(text: String): UuCode? {
        val deviceId = looseValue(
            text,
            listOf("device_id", "deviceId", "deviceid", "account", "设备ID", "设备账号")
        )
        val code = looseValue(
            text,
            listOf("connect_code", "verify_code", "code", "连接码", "验证码")
        )
        if (deviceId != null && code != null) {
            if (isValidValue(deviceId) && isValidValue(code)) return UuCode(deviceId = deviceId, code = code)
        }

        // Last resort: exactly two tokens, so "ABC123 987654" gives device "ABC123" and code
        // "987654".
        val tokens = text.split(Regex("[\\s,;|]+"))
            .map { it.trim().trim('"', '\'', '{', '}', '[', ']') }
            .filter { it.isNotEmpty() }
        if (tokens.size == 2 && tokens.all { isPlainToken(it) && isValidValue(it) }) {
            return UuCode(deviceId = tokens[0], code = tokens[1])
        }
        return null
    }

    fun isPlainToken(value: String): Boolean =
        value.all { Character.isLetterOrDigit(it) || it == '-' || it == '_' || it == '.' }

    /** 按 names 顺序查找 "name: value" / "name=value"，取最后一个非状态码的值。 */
    fun looseValue(text: String, names: List<String>): String? {
        for (name in names) {
            // The name may be quoted; the value runs until a quote, whitespace, comma, semicolon
            // or closing brace.
            val pattern = Regex(
                "\"?${Regex.escape(name)}\"?\\s*[:=]\\s*\"?([^\"\\s,;}]+)",
                RegexOption.IGNORE_CASE
            )
            val matches = pattern.findAll(text).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()
            if (matches.isNotEmpty()) {
                // For "code":0 … "code":"5678" the matches are [0, 5678], giving 5678; if all are
                // status values, the last one is returned.
                val codeLike = matches.lastOrNull { it !in STATUS_CODE_VALUES }
                return codeLike ?: matches.last()
            }
        }
        return null
    }

    fun isStatusField(obj: JsonObject, key: String, value: String): Boolean {
        if (key != "code") return false
        if (value !in STATUS_CODE_VALUES) return false
        // Key lookup here is exact and case-sensitive, unlike the normalized aliases.
        return obj.containsKey("message") || obj.containsKey("msg")
    }

    /**
     * For example, "Device_ID" becomes "deviceid".
     */
    fun norm(key: String): String =
        key.trim().lowercase().replace("_", "").replace("-", "").replace(" ", "")

    fun asText(value: JsonElement?): String? {
        if (value == null || value is JsonNull) return null
        // Objects and arrays yield null; for numbers, content is their literal text.
        if (value is JsonPrimitive) return value.content.trim().takeIf { it.isNotEmpty() }
        return null
    }

    fun asLong(value: JsonElement?): Long? {
        if (value == null || value is JsonNull || value !is JsonPrimitive) return null
        val text = value.content.trim()
        // Decimal text such as "1.7E9" is truncated through Double.
        return text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong()
    }

    fun isValidValue(value: String): Boolean =
        value.isNotEmpty() && value.length <= 64 && value.none { it.isWhitespace() } && value != "null"
}
