/*
 * Runs the PC list page from MainActivity under Robolectric. A PcBackend on port 18080 answers
 * routes keyed by method and path and records every request and body. Before the activity starts,
 * the rule chain overrides the list routes, stores a token and adds a local PC. That PC's port is
 * closed, while the cloud PC points at a real listening loopback socket, so the page's port probes
 * give one refused result and one reachable one. Tests change routes while the page is open, then
 * check both the screen and what the backend received.
 */
package com.ly.cloudpc.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ly.cloudpc.App
import com.ly.cloudpc.connect.ConnectState
import com.ly.cloudpc.data.local.LocalMachine
import com.ly.cloudpc.rdp.RdpSessionActivity
import com.ly.cloudpc.prepareAppUnderTest
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The backend for the list tests: "METHOD /path" → response; unknown routes answer code 0; requests are kept. */
class PcBackend : Dispatcher() {
    /**
     * Keys are "METHOD path", and path includes any query string, so a route must match it
     * exactly.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    /**
     * Every request key in arrival order. Dispatch runs on the server's threads while the test
     * reads this list.
     */
    val seen = CopyOnWriteArrayList<String>()
    /**
     * Only the last body per key is kept, since a repeat request overwrites it.
     */
    val bodies = ConcurrentHashMap<String, String>()

    /**
     * Defaults let a logged-in start load a user and empty lists. Tests override them before the
     * activity starts.
     */
    init {
        ok("GET /api/v1/auth/me", """{"user":{"email":"me@ly.test","nickname":"me"}}""")
        ok("GET /api/v1/cloudpcs", """{"items":[]}""")
        ok("GET /api/v1/cloudpcs/mine", """{"items":[]}""")
    }

    fun ok(route: String, data: String) = reply(route, 200, """{"code":0,"message":"ok","data":$data}""")

    /**
     * A route can be replaced while a test runs, and only requests that arrive after that see the
     * new reply.
     */
    fun reply(route: String, status: Int, body: String) {
        routes[route] = MockResponse().setResponseCode(status).setBody(body)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val key = "${request.method} ${request.path}"
        bodies[key] = request.body.readUtf8()
        seen += key
        // Any other route answers code 0 with an empty data object.
        return routes[key] ?: MockResponse().setBody("""{"code":0,"message":"ok","data":{}}""")
    }
}

/** The list page as a user drives it from MainActivity, logged in with a stored token. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PcListScreenTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val backend = PcBackend()
    private val server = MockWebServer()
    /**
     * A bound loopback socket with a backlog of 50. Connections to it can complete even though
     * nothing accepts them, so it acts as the reachable RDP port.
     */
    private val rdpPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * The socket is bound and closed at once, so its port is known but nothing listens there.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Before MainActivity starts: backend up, token stored, a local PC whose port is closed, a cloud PC, a rejected submission. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            prepareAppUnderTest()
            // These replace the defaults: one cloud PC marked in use and possibly down, and one
            // rejected submission that can be edited.
            backend.ok(
                "GET /api/v1/cloudpcs",
                """{"items":[{"id":"pc-1","name":"云一号","region":"华东","os":"Win11","status":"running",""" +
                    """"rdp_host":"127.0.0.1","rdp_port":${rdpPort.localPort},"in_use":true,"in_use_by":"alice",""" +
                    """"down_suspect":true,"down_hint":"上次连接超时"}]}""",
            )
            backend.ok(
                "GET /api/v1/cloudpcs/mine",
                """{"items":[{"id":"s-1","name":"旧机","rdp_host":"10.0.0.7","rdp_port":3389,"rdp_user":"old",""" +
                    """"audit_status":"rejected","reject_reason":"地址填错了"}],"can_submit":true}""",
            )
            server.dispatcher = backend
            server.start(18080)
            // The /me route here does not check the token, so any stored value counts as logged
            // in.
            app.container.tokenStore.token = "t"
            app.container.localMachines.add(
                LocalMachine(name = "家里", host = "127.0.0.1", port = closedPort, username = "me", password = "pw"),
            )
        }

        override fun after() {
            server.shutdown()
            rdpPort.close()
        }
    }).around(compose)

    /**
     * The text must match exactly unless substring is set. The default wait is 10 s.
     */
    private fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) {
            compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }

    /**
     * Matching only nodes that accept text picks the input field, not a button or label with the
     * same words.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun listShowsLocalFirstThenCloudWithStatusUseDownHintAndProbes() {
        waitText("云一号")
        waitText("家里")
        // Comparing the top edges checks that the local PC is drawn above the cloud PC.
        val local = compose.onNodeWithText("家里").fetchSemanticsNode().boundsInRoot.top
        assertTrue(local < compose.onNodeWithText("云一号").fetchSemanticsNode().boundsInRoot.top)
        compose.onNodeWithText("仅本机").assertExists()
        compose.onNodeWithText("华东 · Win11").assertExists()
        compose.onNodeWithText("运行中").assertExists()
        compose.onNodeWithText("alice 正在使用").assertExists()
        compose.onNodeWithText("可能连不上：上次连接超时").assertExists()
        // Both probe results show: the closed local port is refused and the cloud PC's port is
        // reachable.
        waitText("端口拒绝连接")
        waitText("端口可达", substring = true)
        // The cloud PC's probe goes to the backend as an event (local ones are never reported).
        compose.waitUntil(10_000) { "POST /api/v1/cloudpcs/pc-1/events" in backend.seen }
        assertTrue(backend.bodies.getValue("POST /api/v1/cloudpcs/pc-1/events").contains("列表页 端口可达"))
        // No request path carries the local PC's key.
        assertTrue(backend.seen.none { it.contains("local:") })
    }

    @Test
    fun deleteTheLocalPcAfterConfirmingThenAddAnother() {
        waitText("家里")
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("删除这台电脑？").assertExists()
        compose.onNodeWithText("确定删除").performClick()
        waitText("已从本机删除「家里」")
        compose.onNodeWithText("家里").assertDoesNotExist()
        // The list is the failure message, so a leftover machine shows up in the report.
        assertTrue(app.container.localMachines.all().toString(), app.container.localMachines.all().isEmpty())

        // true searches the unmerged tree, where the add button's label is its own node.
        compose.onNode(hasText("添加"), true).performClick() // the FAB does not merge its label
        field("名称（留空用地址）").performTextInput("书房")
        field("地址（IP 或域名）").performTextInput("10.0.0.9")
        field("Windows 账号").performTextInput("kid")
        compose.onNodeWithText("保存").performClick()
        waitText("已添加「书房」（只保存在这台手机上）")
        compose.onNodeWithText("书房").assertExists()
        val saved = app.container.localMachines.all().single()
        // The port was not typed, so it defaults to 3389.
        assertEquals(listOf<Any>("10.0.0.9", 3389, "kid"), listOf(saved.host, saved.port, saved.username))
    }

    @Test
    fun submitForReviewShowsTheFieldErrorThenTheCooldown() {
        // A 422 with a per-field error map: the rdp_host message should appear next to the address
        // field.
        backend.reply(
            "POST /api/v1/cloudpcs", 422,
            """{"code":42200,"message":"资料不完整","data":{"errors":{"rdp_host":"这个地址已经有人提交过"}}}""",
        )
        waitText("提交云电脑")
        compose.onNodeWithText("提交云电脑").performClick()
        field("名称").performTextInput("实验室")
        field("地址（IP 或域名）").performTextInput("10.1.1.1")
        field("Windows 账号").performTextInput("lab")
        compose.onNodeWithText("提交审核").performClick()
        waitText("这个地址已经有人提交过")
        compose.onNodeWithText("资料不完整").assertExists()
        assertTrue(backend.bodies.getValue("POST /api/v1/cloudpcs").contains("\"rdp_host\":\"10.1.1.1\""))

        // A 429 with retry_after of 120 seconds is shown as about 2 minutes. It disables the
        // submit button and clears the earlier field error.
        backend.reply("POST /api/v1/cloudpcs", 429, """{"code":42901,"message":"提交太频繁","data":{"retry_after":120}}""")
        compose.onNodeWithText("提交审核").performClick()
        waitText("还在提交冷却里，约 2 分钟后再提交一次。")
        compose.onNodeWithText("提交太频繁").assertExists()
        compose.onNodeWithText("提交审核").assertIsNotEnabled()
        compose.onNodeWithText("这个地址已经有人提交过").assertDoesNotExist()
    }

    @Test
    fun mySubmissionIsEditedThenWithdrawn() {
        waitText("驳回原因：地址填错了")
        compose.onNodeWithText("已驳回").assertExists()
        // The update route is set before saving, so the edit gets a pending status back.
        backend.ok("POST /api/v1/cloudpcs/s-1/update", """{"id":"s-1","audit_status":"pending"}""")
        compose.onNodeWithText("修改").performClick()
        compose.onNodeWithText("修改这台提交").assertExists()
        field("地址（IP 或域名）").performTextClearance()
        field("地址（IP 或域名）").performTextInput("10.0.0.8")
        compose.onNodeWithText("保存修改").performClick()
        waitText("已保存「旧机」，连接信息变了，要重新审核")
        val sent = backend.bodies.getValue("POST /api/v1/cloudpcs/s-1/update")
        // The body holds the name that was not edited as well as the new address.
        assertTrue(sent, sent.contains("\"name\":\"旧机\"") && sent.contains("\"rdp_host\":\"10.0.0.8\""))

        // An empty list is set before withdrawing, so the reload after the withdraw drops the row.
        backend.ok("GET /api/v1/cloudpcs/mine", """{"items":[]}""")
        compose.onNodeWithText("撤回").performClick()
        compose.onNodeWithText("撤回这条提交？").assertExists()
        compose.onNodeWithText("确定撤回").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("旧机")).fetchSemanticsNodes().isEmpty() }
        assertTrue("POST /api/v1/cloudpcs/s-1/withdraw" in backend.seen)
        // This wait is longer, 15 s, than the default.
        waitText("已撤回「旧机」", timeoutMs = 15_000)
    }

    @Test
    fun connectingALocalPcWhosePortIsClosedFailsWithTheProbeClue() {
        waitText("家里")
        compose.onNodeWithText("家里").performClick()
        // The engine opens the session page, which connects and reports the refused port.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val session = shadowOf(app).nextStartedActivity
        assertEquals(RdpSessionActivity::class.java.name, session.component?.className)
        // setup creates, starts and resumes the session page, which is what starts the connection.
        Robolectric.buildActivity(RdpSessionActivity::class.java, session).setup()
        // Up to 30 s for the connection to the closed port to fail.
        compose.waitUntil(30_000) { app.container.coordinator.state.value is ConnectState.Failed }
        waitText("探测线索：127.0.0.1:$closedPort 拒绝连接", substring = true)
        compose.onNodeWithText("关闭").performClick()
        // Closing the error returns the coordinator to Idle, and the probe clue disappears with
        // it.
        compose.waitUntil(5_000) { app.container.coordinator.state.value == ConnectState.Idle }
        compose.onNodeWithText("探测线索", substring = true).assertDoesNotExist()
    }
}
