/*
 * Wraps the backend's REST endpoints for listing, submitting and editing cloud PCs, and for
 * captcha, verification codes, login, registration, password reset, profile and logout. Each
 * endpoint function builds a request with newRequest, runs it with a blocking execute on
 * Dispatchers.IO, and turns transport exceptions into errors through mapIoError. A successful
 * response then goes to parse, which closes it and hands the body to a decoding block that checks
 * the envelope code through bizError. Non-2xx responses go to submissionError for submission calls
 * and to httpError for everything else. The only shared mutable state is the token in
 * SecureTokenStore: storeLogin writes it, and newRequest reads it for authenticated calls.
 */
package com.ly.cloudpc.data.remote

import com.ly.cloudpc.data.model.ApiEnvelope
import com.ly.cloudpc.data.model.AuthOptions
import com.ly.cloudpc.data.model.CaptchaChallenge
import com.ly.cloudpc.data.model.LoginData
import com.ly.cloudpc.data.model.MeData
import com.ly.cloudpc.data.model.MineData
import com.ly.cloudpc.data.model.PcListData
import com.ly.cloudpc.data.model.PcSummary
import com.ly.cloudpc.data.model.SubmitBody
import com.ly.cloudpc.data.model.SubmitResult
import com.ly.cloudpc.data.model.TicketData
import com.ly.cloudpc.data.model.TrajectoryPoint
import com.ly.cloudpc.data.model.UserInfo
import com.ly.cloudpc.security.SecureTokenStore
import com.ly.cloudpc.util.ApiResult
import com.ly.cloudpc.util.AppError
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.CertificatePinner
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 资源中心后端 REST 客户端。
 *
 * 设计要点：
 *  - 每个方法都是 `suspend fun`，在 [Dispatchers.IO] 上执行，网络/解析失败转成
 *    [ApiResult.Err]：错误种类由解析层给出，下游只负责按种类行动。
 *
 *  - 业务响应带自定义 `code`（0 = OK），所以每个方法都要判两层：
 *    先看 HTTP 状态码、再看 envelope.code。[bizError] 把 code 映射成 AppError。
 */
class CloudPcApi(
    internal val config: ApiConfig,
    private val tokenStore: SecureTokenStore,
) {

    /**
     * One client is built per CloudPcApi and shared by every call. callTimeout caps the whole
     * call, including retries, at 35 seconds, even when the connect, read and write limits each
     * still have time left.
     */
    internal val client: OkHttpClient = run {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)

        // 仅当 host 与 cert_pin 都就位时才装 pin
        config.host?.let { host ->
            if (config.certPins.isNotEmpty()) {
                // Every pin is registered against the same configured host, so the pinner checks
                // only that hostname; requests to any other host are not pinned.
                val pinner = CertificatePinner.Builder().apply {
                    config.certPins.forEach { pin -> add(host, pin) }
                }.build()
                builder.certificatePinner(pinner)
            }
        }

        builder.build()
    }

    /**
     * ignoreUnknownKeys lets newer server fields through without a SerializationException, and
     * isLenient accepts relaxed JSON such as unquoted string values.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false      // 序列化请求体时省略 null 字段
        isLenient = true
    }

    // ─────────────────────────────────────────────────────────────────────
    // 公开接口
    // ─────────────────────────────────────────────────────────────────────

    /** GET /api/v1/cloudpcs —— 列可用云电脑。 */
    suspend fun listPcs(): ApiResult<List<PcSummary>> = withContext(Dispatchers.IO) {
        val req = newRequest(config.url("/api/v1/cloudpcs"), "GET")
        // execute blocks the calling thread until the response headers arrive, which is why every
        // endpoint wraps it in withContext(Dispatchers.IO).
        val response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            // A failure before any response exists leaves withContext early, so parse never runs
            // and there is no response to close.
            return@withContext ApiResult.Err(mapIoError(e))
        }

        // With submissionFlow left false, a non-2xx status goes through httpError rather than
        // submissionError.
        parse(response) { raw ->
            val env = json.decodeFromString(ApiEnvelope.serializer(PcListData.serializer()), raw)
            if (env.code != 0) return@parse ApiResult.Err(bizError(env.code, env.message))
            // A missing data object or item list yields an empty list rather than an error, unlike
            // decodeData, which rejects a null data.
            ApiResult.Ok(env.data?.items.orEmpty())
        }
    }

    // ── 提交机器 ──
    //
    // 请求与响应 envelope 用的都是现成的 [SubmitBody] / [SubmitResult] / [MineData]。
    // 非 2xx 响应由 [submissionError] 解析，业务 code 由 [bizError] 映射。

    /** POST /api/v1/cloudpcs —— 提交新机器。 */
    suspend fun submitMachine(body: SubmitBody): ApiResult<SubmitResult> =
        postSubmission(config.url("/api/v1/cloudpcs"), body)

    /** POST /api/v1/cloudpcs/{id}/update —— 编辑已提交的申请。 */
    suspend fun updateSubmission(id: String, body: SubmitBody): ApiResult<SubmitResult> {
        // The id is URL-encoded before it goes into the path, so a slash in it becomes %2F and
        // stays inside a single path segment.
        val url = config.url("/api/v1/cloudpcs/${URLEncoder.encode(id, "UTF-8")}/update")
        return postSubmission(url, body)
    }

    /** GET /api/v1/cloudpcs/mine —— 我的机器。 */
    suspend fun mySubmissions(): ApiResult<MineData> = withContext(Dispatchers.IO) {
        val req = newRequest(config.url("/api/v1/cloudpcs/mine"), "GET")
        val response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            return@withContext ApiResult.Err(mapIoError(e))
        }
        // The response is read after execute returns, so decodeData receives the real 2xx status
        // for any missing-data error.
        parse(response, submissionFlow = true) { raw -> decodeData(response.code, raw, MineData.serializer()) }
    }

    // postSubmission —— submitMachine / update 都走它 —— 但语义不一样：
    //   submit → POST 到 collection 根路径
    //   update → POST 到 /{id}/update
    suspend fun postSubmission(
        url: HttpUrl,
        body: SubmitBody,
    ): ApiResult<SubmitResult> = withContext(Dispatchers.IO) {
        // Because explicitNulls is false, null properties of SubmitBody are left out of the JSON
        // instead of being sent as null.
        val payload = json.encodeToString(SubmitBody.serializer(), body)
        val req = newRequest(url, "POST", payload.toRequestBody(JSON_MEDIA_TYPE))
        val response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            return@withContext ApiResult.Err(mapIoError(e))
        }
        // submissionFlow=true 让 [parse] 走 [submissionError]：业务错误码 + 422 校验详情
        // 保留下来给提交页使用，普通数据加载仍复用 [httpError]。
        parse(response, submissionFlow = true) { raw -> decodeData(response.code, raw, SubmitResult.serializer()) }
    }

    /**
     * Shared decoder for endpoints whose data is required. A nonzero code goes to bizError. For
     * example, code 0 with data null becomes Server(200, 0, "响应缺少 data") when httpStatus is 200.
     */
    fun <T> decodeData(httpStatus: Int, raw: String, serializer: KSerializer<T>): ApiResult<T> {
        val env = json.decodeFromString(ApiEnvelope.serializer(serializer), raw)
        if (env.code != 0) return ApiResult.Err(bizError(env.code, env.message))
        val data = env.data ?: return ApiResult.Err(AppError.Server(httpStatus, env.code, "响应缺少 data"))
        return ApiResult.Ok(data)
    }

    // ── 鉴权接口 ──

    /** GET /api/v1/auth/local/options —— 获取本地登录选项。 */
    suspend fun authOptions(): ApiResult<AuthOptions> = withContext(Dispatchers.IO) {
        // withAuth = false leaves out the Authorization header even when a token is stored.
        val req = newRequest(config.url("/api/v1/auth/local/options"), "GET", withAuth = false)
        val response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            return@withContext ApiResult.Err(mapIoError(e))
        }
        parse(response) { raw -> decodeData(response.code, raw, AuthOptions.serializer()) }
    }

    /** GET /api/v1/auth/captcha —— 申请滑块挑战。 */
    suspend fun captcha(): ApiResult<CaptchaChallenge> = withContext(Dispatchers.IO) {
        val req = newRequest(config.url("/api/v1/auth/captcha"), "GET", withAuth = false)
        val response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            return@withContext ApiResult.Err(mapIoError(e))
        }
        parse(response) { raw -> decodeData(response.code, raw, CaptchaChallenge.serializer()) }
    }

    /** POST /api/v1/auth/local/code/send —— 需要先通过 [captcha] 拿到 ticket。 */
    suspend fun sendCode(
        email: String,
        scene: String,
        captchaTicket: String,
        captchaX: Int,
        trajectory: List<TrajectoryPoint>,
    ): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val url = config.url("/api/v1/auth/local/code/send")
        // The body is built by hand rather than through a model serializer, so the field names
        // here must match what the server expects.
        val body = buildJsonObject {
            put("email", email)
            put("scene", scene)
            put("captcha_ticket", captchaTicket)
            put("captcha_x", captchaX)
            // Each trajectory point becomes an {"t","x"} object, and the order of the list is
            // kept.
            put("trajectory", JsonArray(trajectory.map {
                buildJsonObject { put("t", it.t); put("x", it.x) }
            }))
        }
        // Only the envelope code is checked; any data in the response is ignored.
        postAuthAction(url, body.toString().toRequestBody(JSON_MEDIA_TYPE))
    }

    /** POST /api/v1/auth/local/register */
    suspend fun registerLocal(
        email: String,
        code: String,
        password: String,
        nickname: String,
    ): ApiResult<LoginData> = postLogin(
        path = "/api/v1/auth/local/register",
        build = { put("email", email); put("code", code); put("password", password); if (nickname.isNotBlank()) put("nickname", nickname) },
    )

    /** POST /api/v1/auth/local/login */
    suspend fun loginLocal(email: String, password: String) = postLogin(
        path = "/api/v1/auth/local/login",
        build = { put("email", email); put("password", password) },
    )

    /** POST /api/v1/auth/local/login-code */
    suspend fun loginByCode(email: String, code: String) = postLogin(
        path = "/api/v1/auth/local/login-code",
        build = { put("email", email); put("code", code) },
    )

    /**
     * 解析提交类接口（submitMachine / updateSubmission 等）的非 2xx 响应。
     *
     *  - 业务 code 取 body 里的 `code`，没有时用 HTTP 状态码。
     *  - 字段校验详情取自 data.errors，冷却时间取自 data.retry_after。
     *  - 没有 message 时按 HTTP 状态码给兜底文案。
     */
    fun submissionError(status: Int, raw: String): AppError {
        // root is null when the body is empty, not JSON, or not a JSON object, and then every
        // field below falls back.
        val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
        // For example, a 422 status with {"code":42201} gives bizCode 42201, while a plain-text
        // 422 body gives bizCode 422.
        val bizCode = root?.intField("code") ?: status
        val data = root?.get("data") as? JsonObject
        // Each value under data.errors becomes its primitive content; a nested object or array
        // throws, maps to "", and is then filtered out.
        val fieldErrors = (data?.get("errors") as? JsonObject)?.mapValues {
            runCatching { it.value.jsonPrimitive.content }.getOrDefault("")
        }?.filterValues { it.isNotBlank() }.orEmpty()
        // A retry_after that is zero, negative, missing or non-numeric becomes null, so the UI
        // shows no cooldown.
        val retryAfter = data?.intField("retry_after")?.takeIf { it > 0 }
        // A blank message counts as missing, so "   " falls through to the status-based fallback
        // text.
        val message = root?.stringField("message")?.takeIf { it.isNotBlank() }
            ?: submitFallback(status)
        // technical records both codes, e.g. "http=422 biz=42201"; when the body had no code the
        // two numbers are the same.
        return AppError.SubmitRejected(
            bizCode = bizCode,
            message = message,
            retryAfterSeconds = retryAfter,
            fieldErrors = fieldErrors,
            technical = "http=$status biz=$bizCode",
        )
    }

    /** POST /api/v1/auth/local/password/reset */
    suspend fun resetPassword(email: String, code: String, password: String): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            val url = config.url("/api/v1/auth/local/password/reset")
            val body = buildJsonObject { put("email", email); put("code", code); put("password", password) }
            // Shares postAuthAction with sendCode: an unauthenticated POST that succeeds only when
            // the envelope code is 0.
            postAuthAction(url, body.toString().toRequestBody(JSON_MEDIA_TYPE))
        }

    /** 三个 login 接口都长一个样：POST 一段 body，把 token 写进 [SecureTokenStore]。 */
    suspend fun postLogin(path: String, build: JsonObjectBuilder.() -> Unit): ApiResult<LoginData> =
        withContext(Dispatchers.IO) {
            val url = config.url(path)
            // The caller's lambda fills a fresh JsonObjectBuilder, so each login variant decides
            // only its own fields.
            val body = buildJsonObject(build).toString().toRequestBody(JSON_MEDIA_TYPE)
            // Login requests never send the stored token, so an old or expired token cannot affect
            // them.
            val req = newRequest(url, "POST", body, withAuth = false)
            val response = try {
                client.newCall(req).execute()
            } catch (e: IOException) {
                return@withContext ApiResult.Err(mapIoError(e))
            }
            // storeLogin runs only on 2xx, so a failed HTTP status never touches the stored token.
            parse(response) { raw -> storeLogin(raw) }
        }

    /** 解析登录响应，成功时保存令牌。 */
    fun storeLogin(raw: String): ApiResult<LoginData> {
        val env = json.decodeFromString(ApiEnvelope.serializer(LoginData.serializer()), raw)
        if (env.code != 0) return ApiResult.Err(bizError(env.code, env.message))
        // The status is written as a fixed 200 here because this block is reached only through
        // parse on some 2xx response.
        val data = env.data
            ?: return ApiResult.Err(AppError.Server(200, null, "登录响应缺少 data"))
        // A blank token is rejected before the write, so a stored token is never replaced by an
        // empty one.
        if (data.token.isBlank()) return ApiResult.Err(AppError.Server(200, null, "登录响应缺少令牌"))
        // From this point on, newRequest attaches this token as a Bearer header to every request
        // that keeps withAuth = true.
        tokenStore.token = data.token
        return ApiResult.Ok(data)
    }

    /** 不带鉴权的 POST，只关心 envelope.code。 */
    suspend fun postAuthAction(url: HttpUrl, payload: RequestBody): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            val req = newRequest(url, "POST", payload, withAuth = false)
            val response = try {
                client.newCall(req).execute()
            } catch (e: IOException) {
                return@withContext ApiResult.Err(mapIoError(e))
            }
            parse(response) { raw ->
                val env = json.decodeFromString(ApiEnvelope.serializer(JsonElement.serializer()), raw)
                if (env.code != 0) ApiResult.Err(bizError(env.code, env.message)) else ApiResult.Ok(Unit)
            }
        }

    /** GET /api/v1/auth/me */
    suspend fun me(): ApiResult<UserInfo> = withContext(Dispatchers.IO) {
        val req = newRequest(config.url("/api/v1/auth/me"), "GET")
        val response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            return@withContext ApiResult.Err(mapIoError(e))
        }
        parse(response) { raw ->
            val env = json.decodeFromString(ApiEnvelope.serializer(MeData.serializer()), raw)
            if (env.code != 0) return@parse ApiResult.Err(bizError(env.code, env.message))
            // A missing data or user field yields a default UserInfo() rather than an error.
            ApiResult.Ok(env.data?.user ?: UserInfo())
        }
    }

    /** POST /api/v1/auth/logout */
    suspend fun logout(): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val url = config.url("/api/v1/auth/logout")
        // Sent with the current token and a "{}" body because OkHttp requires a non-null body for
        // POST.
        val req = newRequest(url, "POST", "{}".toRequestBody(JSON_MEDIA_TYPE))
        val response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            return@withContext ApiResult.Err(mapIoError(e))
        }
        // The body is not decoded at all, so any 2xx counts as success whatever its envelope code
        // is.
        parse(response) { ApiResult.Ok(Unit) }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 请求构造 / 错误映射
    // ─────────────────────────────────────────────────────────────────────

    fun newRequest(
        url: HttpUrl,
        method: String,
        body: RequestBody? = null,
        withAuth: Boolean = true,
    ): Request {
        // OkHttp's method() throws IllegalArgumentException if GET is given a body or POST is
        // given none, so callers must pair them correctly.
        val builder = Request.Builder().url(url).method(method, body)
        if (withAuth) {
            // With no stored token the request goes out without Authorization, and the server's
            // 401 or 40101 is then mapped by httpError.
            tokenStore.token?.let { builder.header("Authorization", "Bearer $it") }
        }
        builder.header("Accept", "application/json")
        builder.header("X-Client", "LYCloudPC-Android/2.8")
        return builder.build()
    }

    /**
     * Owns the response: use closes it on every path, including when block throws something that
     * is not caught here.
     */
    fun <T> parse(
        response: Response,
        submissionFlow: Boolean = false,
        block: (String) -> ApiResult<T>,
    ): ApiResult<T> = response.use { r ->
        val raw = runCatching { r.body?.string().orEmpty() }.getOrDefault("")
        // isSuccessful covers 200–299; a 3xx that OkHttp did not follow also counts as an error
        // here.
        if (!r.isSuccessful) {
            // 非 2xx：提交类接口交给 [submissionError]，其余交给 [httpError]。
            return@use if (submissionFlow) ApiResult.Err(submissionError(r.code, raw))
                       else ApiResult.Err(httpError(r.code, raw))
        }
        // SerializationException is a subclass of IllegalArgumentException, so it must be caught
        // first to get its own message; other exceptions propagate.
        try {
            block(raw)
        } catch (e: SerializationException) {
            // 2xx 但 envelope 解不开时，转成 Server 错误交给 UI。
            ApiResult.Err(AppError.Server(r.code, null, "响应解析失败: ${e.message}"))
        } catch (e: IllegalArgumentException) {
            // 同上，业务数据反序列化时碰到非法值走相同兜底
            ApiResult.Err(AppError.Server(r.code, null, "响应格式异常: ${e.message}"))
        }
    }

    /** 提交类请求的兜底文案 —— 当响应没有 message 时使用。 */
    fun submitFallback(status: Int): String = when {
        // Used only when the body has no non-blank message; any status not listed, such as 400,
        // gets the generic text with the number appended.
        status == 403 -> "当前账号不能提交云电脑，请联系管理员。"
        status == 404 -> "这台提交记录不存在或已被删除。"
        status == 422 -> "资料不完整，请检查填写内容。"
        status == 429 -> "提交太频繁，请稍后再试。"
        status in 500..599 -> "服务器暂时不可用，请稍后再试。"
        else -> "提交没有成功（$status）。"
    }

    /** HTTP 层兜底：按 HTTP 状态码或 body 里的业务 code 分类。 */
    fun httpError(status: Int, raw: String): AppError {
        // bizCode is null when the body is not a JSON object or its code is missing or not an
        // integer string.
        val bizCode = runCatching {
            json.parseToJsonElement(raw).jsonObject["code"]
                ?.jsonPrimitive?.contentOrNull
                ?.toIntOrNull()
        }.getOrNull()
        // The HTTP status is checked before the business code in each branch, and branches are
        // tried in order, so 401 with biz 40301 becomes Unauthorized.
        return when {
            status == 401 || bizCode == 40101 -> AppError.Unauthorized("http=$status biz=$bizCode")
            status == 403 || bizCode == 40301 -> AppError.Forbidden("http=$status biz=$bizCode")
            // The server's own message is preferred; the built-in text is used only when
            // bizMessage finds none.
            status == 409 || bizCode == 40901 || bizCode == 40902 ->
                AppError.PcNotReady(bizMessage(raw) ?: "云电脑正在启动，请稍候…（通常需要 30~90 秒）")
            else -> AppError.Server(status, bizCode, raw.take(200).takeIf { it.isNotBlank() })
        }
    }

    /**
     * 业务 code → AppError。未列出的 code 落到 [AppError.Unknown]。
     */
    fun bizError(code: Int, message: String?): AppError = when (code) {
        // In every branch that takes a default text, a server message replaces that default
        // whenever it is non-null.
        40001 -> AppError.AccountNotice(message ?: "请检查邮箱格式")
        40004 -> AppError.AccountNotice(message ?: "验证码不正确或已过期")
        // The server message is dropped here; only the code is kept as technical text.
        40101 -> AppError.Unauthorized("biz=$code")
        40102 -> AppError.LoginFailed(message)
        40301 -> AppError.Forbidden(message ?: "该云电脑已停用")
        40303 -> AppError.AccountNotice(message ?: "账号已被停用，请联系管理员")
        40310 -> AppError.AccountNotice(message ?: "滑块验证未通过，请重试")
        40311, 40312 -> AppError.AccountNotice(message ?: "该入口暂未开放")
        // Mapped to a Server error carrying a fixed 404 even though the actual HTTP status was
        // 2xx.
        40401 -> AppError.Server(404, code, message ?: "云电脑不存在或已删除")
        // For example, "user1 正在使用 PC-3" gives holder "user1"; without the marker, substringBefore
        // returns the whole message, so holder is null.
        40903 -> AppError.MachineBusy(
            // 只有 message 里确实含「正在使用」时才取出前面的使用者
            holder = message?.substringBefore(" 正在使用")?.takeIf { it != message },
            technical = "biz=$code ${message.orEmpty()}".trim(),
        )
        40901, 40902 -> AppError.PcNotReady(message ?: "云电脑正在启动，请稍候…")
        40911 -> AppError.AccountNotice(message ?: "该邮箱已注册，请直接登录")
        42901 -> AppError.Server(429, code, message ?: "请求过于频繁")
        42902 -> AppError.AccountNotice(message ?: "操作太频繁，请稍后再试")
        50000 -> AppError.Server(500, code, message ?: "服务端内部错误")
        50202, 50302 -> AppError.AccountNotice(message ?: "邮件发送失败，请稍后再试")
        else -> AppError.Unknown("biz=$code ${message.orEmpty()}".trim())
    }

    /**
     * Returns null for non-JSON bodies, a missing or JSON-null message, or a blank one.
     */
    fun bizMessage(raw: String): String? = runCatching {
        json.parseToJsonElement(raw).jsonObject["message"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Accepts 30 or " 30 " as 30. The inner return null exits intField directly because
     * runCatching is inline, and a non-primitive value throws and becomes null.
     */
    fun JsonObject.intField(key: String): Int? = runCatching {
        val primitive = this[key]?.jsonPrimitive ?: return null
        primitive.intOrNull ?: primitive.contentOrNull?.trim()?.toIntOrNull()
    }.getOrNull()

    /**
     * A JSON null gives null through contentOrNull, and an object or array throws inside
     * runCatching and also gives null.
     */
    fun JsonObject.stringField(key: String): String? = runCatching {
        this[key]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    /**
     * Collects labels for the ticket fields that are absent. An empty password counts as present
     * because only null is checked.
     */
    fun missingFromTicket(t: TicketData): List<String> =
        buildList {
            if (t.host.isNullOrBlank()) add("连接地址")
            if (t.port == null) add("端口")
            if (t.username.isNullOrBlank()) add("账号")
            if (t.password == null) add("密码")
            // If nothing else was added, a generic label is added, so the result is never empty; a
            // complete ticket returns ["凭据数据"].
            if (isEmpty()) add("凭据数据")
        }

    /** 网络层异常按类型映射成 AppError。 */
    fun mapIoError(e: Throwable): AppError = when (e) {
        is SSLPeerUnverifiedException -> AppError.CertificateInvalid(e.message)  // 子类 SSLException
        is SocketTimeoutException -> AppError.Timeout(e.message)
        is InterruptedIOException -> AppError.Timeout(e.message)  // callTimeout 超时时走这条
        is UnknownHostException -> AppError.Network("DNS 解析失败: ${e.message}")
        is ConnectException -> AppError.Network("连接被拒绝: ${e.message}")
        is IOException -> AppError.Network("${e.javaClass.simpleName}: ${e.message}")
        else -> AppError.Unknown("${e.javaClass.simpleName}: ${e.message}")
    }

    companion object {
        /**
         * Shared by every JSON body built in this class, so each of them declares UTF-8.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
