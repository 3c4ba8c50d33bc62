/*
 * Runs the built-in RDP session end to end under Robolectric against SessionBackend.
 * SessionBackend is a MockWebServer dispatcher on port 18080 that answers the app's API paths,
 * points the cloud PC's RDP address at a loopback ServerSocket and records every request. waitFor
 * idles the main looper until a probe returns a value, and screenText collects the visible
 * TextView text. RdpSessionJobTest goes from the Compose list in MainActivity through the started
 * RdpSessionActivity and back out, checking the release and event reports. RdpSessionTest starts
 * sessions directly through WelneNiaBridge to check heartbeat loss, tap handling and a closed
 * listener.
 */
package com.ly.cloudpc.rdp

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ly.cloudpc.App
import com.ly.cloudpc.R
import com.ly.cloudpc.prepareAppUnderTest
import com.ly.cloudpc.connect.RdpOptions
import com.ly.cloudpc.connect.WelneNiaBridge
import com.ly.cloudpc.connect.WelneNiaCallback
import com.ly.cloudpc.data.model.Credential
import com.ly.cloudpc.stubs.AndroidKeyStoreStandIn
import com.welnenia.freerdpcore.services.LibWelneNia
import com.ly.cloudpc.ui.MainActivity
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Backend for the session: a cloud PC pc-1 whose RDP port is [rdp]; heartbeats answer [holding]; requests kept. */
class SessionBackend : Dispatcher() {
    /**
     * Port 0 lets the system pick a free loopback port; its address goes into the list and ticket
     * replies, so the session connects here.
     */
    val rdp = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * dispatch runs on MockWebServer's threads while tests read from the test thread, hence the
     * concurrent list.
     */
    val seen = CopyOnWriteArrayList<String>()
    /**
     * Tests flip this to false to make the next heartbeat report that the hold is lost.
     */
    @Volatile var holding = true
    /**
     * The dispatcher is set before start, and the fixed port matches the API base URL the app
     * uses.
     */
    val server = MockWebServer().also { it.dispatcher = this; it.start(18080) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!
        val host = rdp.inetAddress.hostAddress
        val data = when {
            path == "/api/v1/auth/me" -> """{"user":{"email":"me@ly.test","nickname":"me"}}"""
            // The cloud PC's RDP host and port are this backend's listener, so a connection
            // attempt reaches the loopback socket.
            path == "/api/v1/cloudpcs" -> """{"items":[{"id":"pc-1","name":"云一号","status":"running","rdp_host":"$host","rdp_port":${rdp.localPort}}]}"""
            path == "/api/v1/cloudpcs/mine" -> """{"items":[]}"""
            path.endsWith("/connect-ticket") -> """{"ticket_id":"t-1","host":"$host","port":${rdp.localPort},"username":"me","password":"pw"}"""
            path.endsWith("/heartbeat") -> """{"holding":$holding}"""
            else -> "{}"
        }
        // The body is read after the reply data is chosen; each entry is "METHOD path body", which
        // count() and the tests search by substring.
        seen += "${request.method} $path ${request.body.readUtf8()}"
        // Every reply, including unmatched paths with an empty data object, is wrapped in an
        // envelope with code 0.
        return MockResponse().setBody("""{"code":0,"message":"ok","data":$data}""")
    }

    fun close() {
        server.shutdown()
        rdp.close()
    }

    fun count(part: String) = seen.count { part in it }
}

/** Idles the main looper until [probe] gives a value. */
fun <T : Any> waitFor(timeoutMs: Long = 15_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // The probe runs after each idle and before the deadline check, so a value that appears on
        // the last pass is still returned; after the deadline, check throws.
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun screenText(activity: Activity): String {
    fun walk(v: View): List<String> = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    // Lines are joined with newlines, so tests can match consecutive lines such as the failure,
    // the explanation and the return hint.
    return walk(activity.window.decorView).joinToString("\n")
}

/** The connect job from the list on MainActivity to a ready built-in session, then leaving it. */
@RunWith(RobolectricTestRunner::class)
class RdpSessionJobTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var backend: SessionBackend
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            prepareAppUnderTest()
            backend = SessionBackend()
            app.container.tokenStore.token = "t"
        }

        override fun after() = backend.close()
    }).around(compose)

    @Test
    fun tappingACloudPcOpensAReadySessionAndLeavingReleasesIt() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("云一号")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("云一号").performClick()
        // Robolectric only records the started intent, so the session activity is built from it by
        // hand.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val controller = Robolectric.buildActivity(RdpSessionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The list reports the engine's start (ConnectState.Launched) as a message.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("已通过内置远程桌面引擎连接「云一号」")).fetchSemanticsNodes().isNotEmpty()
        }
        // The frame text is expected with 1600 by 900.
        val frame = app.getString(R.string.rdp_frame, 1600, 900)
        waitFor { screenText(controller.get()).takeIf { frame in it } }
        assertTrue(screenText(controller.get()).contains(app.getString(R.string.rdp_gestures)))

        // Leaving by back and destroying the activity must produce a release POST and an events
        // report that includes user_exit.
        controller.get().onBackPressedDispatcher.onBackPressed()
        controller.pause().stop().destroy()
        waitFor { backend.seen.firstOrNull { it.startsWith("POST /api/v1/cloudpcs/pc-1/release") } }
        val events = waitFor { backend.seen.filter { "/events" in it }.takeIf { e -> e.any { "user_exit" in it } } }
        assertTrue(events.joinToString(), events.any { "远程桌面握手成功" in it })
    }
}

/** The built-in session as WelneNiaBridge starts it for a cloud PC: heartbeat, taps, a dropped listener. */
@RunWith(RobolectricTestRunner::class)
class RdpSessionTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates a new test instance per test, so each test gets its own backend on port 18080.
     */
    private val backend = SessionBackend()
    private val results = CopyOnWriteArrayList<String>()

    @After
    fun stop() = backend.close()

    private fun startReadySession(): ActivityController<RdpSessionActivity> {
        // expiresAt is Long.MAX_VALUE, so the ticket never counts as expired.
        val credential = Credential(
            host = backend.rdp.inetAddress.hostAddress!!, port = backend.rdp.localPort, username = "me", password = "pw",
            expiresAt = Long.MAX_VALUE, ticketId = "t-9", machineId = "pc-9",
        )
        WelneNiaBridge(app).connect(credential, RdpOptions(), object : WelneNiaCallback {
            override fun onSessionReady() { results += "ready" }
            override fun onSessionFailed(reason: String, authFailure: Boolean) { results += "failed" }
        })
        val controller = Robolectric.buildActivity(RdpSessionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The callback must report ready before any test runs; a failure would put "failed" first
        // and the assertion would fail.
        assertEquals("ready", waitFor { results.firstOrNull() })
        return controller
    }

    @Test
    fun occupancyLostEndsTheSessionAndIsReported() {
        val controller = startReadySession()
        // The first heartbeat confirms the session holds the machine before the hold is dropped.
        waitFor { backend.count("/heartbeat").takeIf { it == 1 } }
        backend.holding = false
        val lost = app.getString(R.string.rdp_occupancy_lost)
        waitFor {
            // Each pass advances the looper by 31 seconds so that the next heartbeat comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
            screenText(controller.get()).takeIf { lost in it }
        }
        // Exactly two heartbeats were sent: the one that saw holding=false ended the session and
        // no more followed.
        assertEquals(2, backend.count("/heartbeat"))

        controller.get().finish()
        controller.pause().stop().destroy()
        waitFor { backend.seen.firstOrNull { "/events" in it && "occupancy_lost" in it } }
        // The lost hold is reported as an occupancy_lost event, not through onSessionFailed, and
        // no release is sent.
        assertEquals(listOf("ready"), results)
        assertEquals(0, backend.count("/release"))
    }

    @Test
    fun aDoubleTapSendsTwoLeftClicks() {
        val controller = startReadySession()
        // The native instance handle comes from the activity's intent extra, so its input log can
        // be read.
        val instance = controller.intent.getLongExtra(RdpSessionActivity.EXTRA_INSTANCE, 0L)
        // The session frame is the second child of the activity's content root.
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val frame = content.getChildAt(1)
        val t = SystemClock.uptimeMillis()
        // Two down/up pairs at the same point, 150 ms apart, form a double tap.
        listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)
            .forEach { (dt, action) -> frame.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 40f, 30f, 0)) }
        val log = LibWelneNia.getLog(instance)
        // 0x9000 is 0x1000 with 0x8000 added; two of each flag are the presses and releases of the
        // two clicks.
        assertEquals(2, Regex("mouse flags=0x9000 ").findAll(log).count())
        assertEquals(2, Regex("mouse flags=0x1000 ").findAll(log).count())
        controller.get().finish()
        controller.pause().stop().destroy()
    }

    @Test
    fun whenTheListenerClosesTheFailureLineKeepsTheExplanation() {
        val controller = startReadySession()
        // Closing the listener makes the session fail on transport.
        backend.rdp.close()
        val failure = app.getString(R.string.rdp_fail_port, backend.rdp.localPort)
        val screen = waitFor { screenText(controller.get()).takeIf { failure in it } }
        val explained = RdpDisconnectHint.describeErrconnect("ERRCONNECT_CONNECT_TRANSPORT_FAILED")!!
        // The explanation must appear exactly once on screen, between the port failure line and
        // the tap-to-return line.
        assertEquals(1, screen.split(explained).size - 1)
        assertTrue(screen, screen.contains("$failure\n$explained\n" + app.getString(R.string.rdp_tap_to_return)))
        controller.get().finish()
        controller.pause().stop().destroy()
    }
}
