/*
 * Drives CloudPcApi against a MockWebServer on port 18080. Each test enqueues one canned reply per
 * call with reply() and unwraps the result with ok() or err(), which fail the test when the
 * ApiResult is on the wrong branch. Recorded requests are then drained in order with takeRequest()
 * to check methods, paths and headers. The cases cover how the envelope's code field and the HTTP
 * status become AppError subtypes, and how submission errors keep field errors, retry-after and a
 * feature switch. They also cover how a connect ticket becomes a Credential, and how heartbeats
 * and event batches behave.
 */
package com.ly.cloudpc.data.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ly.cloudpc.R
import com.ly.cloudpc.data.model.ConnEvent
import com.ly.cloudpc.data.model.Credential
import com.ly.cloudpc.data.model.SubmitBody
import com.ly.cloudpc.security.SecureTokenStore
import com.ly.cloudpc.stubs.AndroidKeyStoreStandIn
import com.ly.cloudpc.util.ApiResult
import com.ly.cloudpc.util.AppError
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CloudPcApi against a local HTTP server: envelope codes, submission errors, tickets, heartbeat, events. */
@RunWith(RobolectricTestRunner::class)
class CloudPcApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private lateinit var api: CloudPcApi

    @Before
    fun setUp() {
        // Installed before SecureTokenStore is built below, since the token store encrypts through
        // the keystore key.
        AndroidKeyStoreStandIn.install()
        // The API is pointed at the R.string.api_base_url resource rather than server.url(), so
        // this fixed port is what routes its requests to this server.
        server.start(18080)
        val url = ctx.getString(R.string.api_base_url)
        // Cleartext is allowed only when the configured URL is plain http.
        api = CloudPcApi(ApiConfig(baseUrl = url, allowCleartext = url.startsWith("http://")), SecureTokenStore(ctx))
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The status defaults to 200, so envelope codes are tested under HTTP success unless a status
     * is given.
     */
    private fun reply(body: String, status: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    /**
     * An Ok whose value is null also fails here, because the elvis operator treats it like a
     * non-Ok result.
     */
    private fun <T> ok(r: ApiResult<T>): T = (r as? ApiResult.Ok)?.value ?: throw AssertionError("expected Ok, got $r")
    private fun err(r: ApiResult<*>): AppError = (r as? ApiResult.Err)?.error ?: throw AssertionError("expected Err, got $r")

    @Test
    fun loginThenListAndEnvelopeCodesBecomeErrors() = runBlocking {
        reply("""{"code":0,"data":{"token":"tok-1","user":{"email":"a@ly.test"}}}""")
        // The login reply's token is what the next call sends, so this call must come first.
        assertEquals("tok-1", ok(api.loginLocal("a@ly.test", "pw-123456")).token)
        reply("""{"code":0,"data":{"items":[{"id":"pc-1","name":"A","status":"Running","rdp_host":"h","rdp_port":3390}]}}""")
        val pcs = ok(api.listPcs())
        // probeTarget pairs rdp_host with rdp_port from the list item.
        assertEquals("h" to 3390, pcs.single().probeTarget)
        // The first recorded request is the login, which is skipped; the second is listPcs, which
        // shows the stored token going out as a Bearer header.
        server.takeRequest()
        assertEquals("Bearer tok-1", server.takeRequest().getHeader("Authorization"))

        reply("""{"code":40903,"message":"u1 正在使用这台云电脑"}""")
        // Code 40903 arrives with HTTP 200 and still becomes MachineBusy; the holder is read from
        // the message, here its leading "u1".
        assertEquals("u1", (err(api.createTicket("pc-1")) as AppError.MachineBusy).holder)
        reply("""{"code":40102,"message":"邮箱或密码不正确"}""")
        assertTrue(err(api.loginLocal("a@ly.test", "bad")) is AppError.LoginFailed)
        // An HTTP 401 wins over an envelope code of 0.
        reply("""{"code":0}""", 401)
        assertTrue(err(api.me()) is AppError.Unauthorized)
        reply("""{"code":40901,"message":"正在开机"}""", 409)
        // Code 40901 under HTTP 409 becomes PcNotReady, which carries the server's message
        // unchanged as userMessage.
        assertEquals("正在开机", (err(api.createTicket("pc-1")) as AppError.PcNotReady).userMessage)
        // A code with no mapping falls back to AppError.Unknown.
        reply("""{"code":77777}""")
        assertTrue(err(api.listPcs()) is AppError.Unknown)
        reply("<html>oops</html>")
        // A body that is not JSON becomes a Server error that keeps the HTTP status, here 200.
        assertEquals(200, (err(api.listPcs()) as AppError.Server).httpStatus)
    }

    @Test
    fun submissionErrorsKeepFieldErrorsRetryAfterAndFeatureSwitch() = runBlocking {
        val body = SubmitBody(name = "", rdpHost = "h", rdpUser = "u")
        // Only non-empty string entries survive into fieldErrors: the blank rdp_host and the array
        // under x are dropped, leaving just name.
        reply("""{"code":422,"message":"资料不完整","data":{"errors":{"name":"请填写名称","rdp_host":"","x":[1]}}}""", 422)
        val invalid = err(api.submitMachine(body)) as AppError.SubmitRejected
        assertEquals(mapOf("name" to "请填写名称"), invalid.fieldErrors)
        assertEquals("资料不完整", invalid.userMessage)

        // retry_after is sent as the string "30" and still parses to 30 seconds; code 42901 is
        // reported as E_SUBMIT_COOLDOWN.
        reply("""{"code":42901,"message":"提交太频繁","data":{"retry_after":"30"}}""", 429)
        val cooldown = err(api.updateSubmission("pc 1", body)) as AppError.SubmitRejected
        assertEquals(30, cooldown.retryAfterSeconds)
        assertEquals("E_SUBMIT_COOLDOWN", cooldown.code)
        server.takeRequest()
        // The id "pc 1" is form-encoded into the path as "pc+1".
        assertEquals("/api/v1/cloudpcs/pc+1/update", server.takeRequest().path)

        // Code 40304 under HTTP 403 sets featureDisabled, and since the reply has no message a
        // fixed userMessage is used.
        reply("""{"code":40304}""", 403)
        val disabled = err(api.mySubmissions()) as AppError.SubmitRejected
        assertTrue(disabled.featureDisabled)
        assertEquals("当前账号不能提交云电脑，请联系管理员。", disabled.userMessage)

        reply("""{"code":0,"data":{"withdrawn":true}}""")
        // A successful withdraw yields Unit whatever the data holds.
        assertEquals(Unit, ok(api.withdrawSubmission("pc-2")))
        // A plain-text 404 has no envelope, so bizCode takes the HTTP status 404 along with a
        // fixed message.
        reply("not found", 404)
        val gone = err(api.withdrawSubmission("pc-2")) as AppError.SubmitRejected
        assertEquals(404 to "这台提交记录不存在或已被删除。", gone.bizCode to gone.userMessage)
    }

    @Test
    fun connectTicketBecomesCredentialOrNamesMissingFields() = runBlocking {
        // Host and warning come back trimmed, the empty password is kept as is, and expires_at in
        // seconds is multiplied by 1000 (1700000000 becomes 1_700_000_000_000).
        reply("""{"code":0,"data":{"ticket_id":"t1","host":" h ","port":3390,"username":"u","password":"","expires_at":1700000000,"warning":" w "}}""")
        val cred: Credential = ok(api.createTicket("a/b"))
        assertEquals(listOf("h", "u", "", "t1", "w"), listOf(cred.host, cred.username, cred.password, cred.ticketId, cred.serverWarning))
        assertEquals(1_700_000_000_000L, cred.expiresAt)
        val req = server.takeRequest()
        // The machine id "a/b" is percent-encoded as a%2Fb so it stays one path segment.
        assertEquals("POST /api/v1/cloudpcs/a%2Fb/connect-ticket", "${req.method} ${req.path}")

        reply("""{"code":0,"data":{"host":"h","port":3389}}""")
        // A ticket without username and password lists both missing labels, in that order.
        assertEquals(listOf("账号", "密码"), (err(api.createTicket("p")) as AppError.IncompleteCredential).missing)
        // Port 70000 is out of range, so only the port label is reported.
        reply("""{"code":0,"data":{"host":"h","port":70000,"username":"u","password":"p"}}""")
        assertEquals(listOf("端口"), (err(api.createTicket("p")) as AppError.IncompleteCredential).missing)
        // With no data object at all, the whole credential data is named as missing.
        reply("""{"code":0}""")
        assertEquals(listOf("凭据数据"), (err(api.createTicket("p")) as AppError.IncompleteCredential).missing)
    }

    @Test
    fun heartbeatHoldingAndEventsGoInBatchesOfTwenty() = runBlocking {
        reply("""{"code":0,"data":{"holding":false}}""")
        // An explicit holding=false is returned as false, while a reply without data counts as
        // still holding.
        assertEquals(false, ok(api.heartbeat("pc-1")))
        reply("""{"code":0}""")
        assertEquals(true, ok(api.heartbeat("pc-1")))
        reply("""{"code":40101}""")
        // Code 40101 under HTTP 200 becomes Unauthorized.
        assertTrue(err(api.heartbeat("pc-1")) is AppError.Unauthorized)
        // The three heartbeat requests are drained so that the next takeRequest calls see the
        // event posts.
        repeat(3) { server.takeRequest() }

        repeat(3) { reply("""{"code":0}""") }
        // 45 events are split into batches of 20, 20 and 5, one POST per batch, so three replies
        // are queued.
        api.reportEvents("pc-1", List(45) { ConnEvent(stage = "probe", code = "c$it", latencyMs = 5) })
        val sizes = List(3) {
            val req = server.takeRequest()
            assertEquals("/api/v1/cloudpcs/pc-1/events", req.path)
            val events = Json.parseToJsonElement(req.body.readUtf8()).jsonObject["events"]!!.jsonArray
            assertEquals("probe", events[0].jsonObject["stage"]!!.jsonPrimitive.content)
            // latencyMs is serialized under the snake_case key latency_ms.
            assertEquals("5", events[0].jsonObject["latency_ms"]!!.jsonPrimitive.content)
            events.size
        }
        assertEquals(listOf(20, 20, 5), sizes)

        // A transport failure still counts as holding.
        repeat(5) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)) }
        assertEquals(true, ok(api.heartbeat("pc-1")))
    }
}
