/*
 * Drives ConnectionCoordinator end to end against a MockWebServer and a loopback listening socket
 * as the RDP target, with scripted engines instead of a real RDP client. The dispatcher records
 * every request path and event body, and serves connect-ticket replies from a queue, answering 500
 * once the queue is empty. The tests cover a local machine that never reaches the backend, and the
 * cloud ticket flow with busy, waiting, server-error retry, release and ticket reuse. They also
 * cover a cancelled attempt whose late release must leave the next attempt alone.
 */
package com.ly.cloudpc.connect

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ly.cloudpc.R
import com.ly.cloudpc.data.local.LocalMachine
import com.ly.cloudpc.data.local.LocalMachineStore
import com.ly.cloudpc.data.local.SettingsStore
import com.ly.cloudpc.data.model.Credential
import com.ly.cloudpc.data.model.PcSummary
import com.ly.cloudpc.data.remote.ApiConfig
import com.ly.cloudpc.data.remote.CloudPcApi
import com.ly.cloudpc.security.CredentialMemoryCache
import com.ly.cloudpc.security.SecureTokenStore
import com.ly.cloudpc.stubs.AndroidKeyStoreStandIn
import com.ly.cloudpc.util.AppError
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One-tap connect: a local PC from the encrypted store, and a cloud PC through connect-ticket polling and retries. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ConnectionCoordinatorTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Port 0 lets the OS choose a free port. Nothing ever accepts from this socket, but its
     * backlog of 50 lets a TCP connect to it complete, so the pre-flight probe sees it as open.
     */
    private val rdp = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val host = rdp.inetAddress.hostAddress!!
    private val paths = CopyOnWriteArrayList<String>()
    private val eventBodies = CopyOnWriteArrayList<String>()
    /**
     * Each connect-ticket request takes the next queued reply, so tests push replies in the order
     * the coordinator will ask for them.
     */
    private val tickets = ConcurrentLinkedQueue<MockResponse>()
    /**
     * Event uploads run on this separate IO scope outside runTest, so the test waits for
     * eventBodies in real time; tearDown cancels the scope.
     */
    private val eventScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns the queued results in order, one per launch, and records every credential it
     * receives; a launch beyond the queue throws NoSuchElementException from removeFirst.
     */
    private class FakeEngine(vararg results: LaunchResult) : RdpEngine {
        private val queue = ArrayDeque(results.toList())
        val seen = mutableListOf<Credential>()
        override val id = "fake"
        override val name = "测试引擎"
        override fun isAvailable() = true
        override suspend fun launch(credential: Credential, options: RdpOptions): LaunchResult {
            seen += credential
            return queue.removeFirst()
        }
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                paths += path
                if (path.endsWith("/events")) eventBodies += request.body.readUtf8()
                // An empty queue gives a 500, so an unexpected extra ticket request shows up as a
                // server error and in the path counts.
                return if (path.endsWith("/connect-ticket")) tickets.poll() ?: MockResponse().setResponseCode(500)
                // A release is answered after a second, as a slow network would.
                else MockResponse().setBody("""{"code":0}""").setHeadersDelay(if (path.endsWith("/release")) 1L else 0L, TimeUnit.SECONDS)
            }
        }
        // Starts on the fixed port 18080, so another process already holding that port makes setUp
        // fail to bind.
        server.start(18080)
    }

    @After
    fun tearDown() {
        // The event scope is cancelled first, so no upload is still running when the server shuts
        // down.
        eventScope.cancel()
        server.shutdown()
        rdp.close()
    }

    /**
     * Builds a coordinator from real stores and the API on the Robolectric context, the one given
     * engine, the test scope as its coroutine scope, and an event reporter with no flush delay.
     */
    private fun TestScope.coordinator(engine: RdpEngine): ConnectionCoordinator {
        // allowCleartext lets the API use plain HTTP to reach the mock server.
        val api = CloudPcApi(ApiConfig(ctx.getString(R.string.api_base_url), allowCleartext = true), SecureTokenStore(ctx))
        return ConnectionCoordinator(
            api, CredentialMemoryCache(), LocalMachineStore(ctx), listOf(engine), SettingsStore(ctx), this,
            EventReporter(api, eventScope, flushDelayMs = 0),
        )
    }

    /**
     * reset before connect clears the previous outcome; without it, the StateFlow's current
     * Launched or Failed would satisfy first at once.
     */
    private suspend fun ConnectionCoordinator.run(pc: PcSummary, trigger: Trigger): ConnectState {
        reset()
        connect(pc, trigger)
        return state.first { it is ConnectState.Launched || it is ConnectState.Failed }
    }

    /**
     * Ticket JSON that points at the loopback socket and expires 120 s from now, in epoch seconds.
     */
    private fun ticket(id: String) = MockResponse().setBody(
        """{"code":0,"data":{"ticket_id":"$id","host":"$host","port":${rdp.localPort},"username":"u","password":"p",
           "expires_at":${System.currentTimeMillis() / 1000 + 120}}}""",
    )

    @Test
    fun localPcConnectsFromTheStoredRecordWithoutTheBackend() = runTest {
        val machine = LocalMachineStore(ctx).add(
            LocalMachine(name = "家里", host = host, port = rdp.localPort, username = "me", password = "pw"),
        )
        val engine = FakeEngine(LaunchResult.Started("fake", "测试引擎", PasswordHandoff.CLIPBOARD))
        val end = coordinator(engine).run(machine.toSummary(), Trigger.USER_TAP)

        // passwordInClipboard is true because the engine reported PasswordHandoff.CLIPBOARD.
        assertEquals(ConnectState.Launched("家里", "测试引擎", passwordInClipboard = true), end)
        val cred = engine.seen.single()
        assertEquals(listOf(host, "me", "pw", "家里"), listOf(cred.host, cred.username, cred.password, cred.displayName))
        // A null machine ID and an empty path list show that the local record never reached the
        // backend.
        assertNull(cred.machineId)
        assertEquals(emptyList<String>(), paths)
    }

    @Test
    fun cloudPcPollsRetriesReleasesOnFailureAndReusesTheTicketUnlessRetryingCredentials() = runTest {
        val pc = PcSummary(id = "pc-7", name = "办公室")
        val engine = FakeEngine(
            LaunchResult.Failed(AppError.RdpAuthFailed("bad password")),
            LaunchResult.Failed(AppError.RdpAuthFailed("bad password")),
            LaunchResult.Started("fake", "测试引擎", PasswordHandoff.NONE),
        )
        val c = coordinator(engine)
        val states = mutableListOf<ConnectState>()
        // States are collected on an unconfined dispatcher in backgroundScope, so every
        // intermediate state is captured and collection ends with the test.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { c.state.toList(states) }

        // Busy: the ticket step fails at once and nothing is released.
        tickets += MockResponse().setBody("""{"code":40903,"message":"u1 正在使用这台云电脑"}""")
        val busy = c.run(pc, Trigger.USER_TAP) as ConnectState.Failed
        // Code 40903 becomes MachineBusy, and the holder comes back as "u1" from the message text.
        assertEquals("u1", (busy.error as AppError.MachineBusy).holder)
        assertTrue(paths.none { it.endsWith("/release") })

        // Not ready (polled), then a 503 (retried), then a ticket; the engine refuses it → released.
        tickets += MockResponse().setResponseCode(409).setBody("""{"code":40901,"message":"正在启动"}""")
        tickets += MockResponse().setResponseCode(503)
        tickets += ticket("t1")
        val failed = c.run(pc, Trigger.USER_TAP) as ConnectState.Failed
        assertTrue(failed.error is AppError.RdpAuthFailed)
        assertEquals("pc-7" to "办公室", failed.pcId to failed.pcName)
        // The 409 shows up as a WaitingForPc state with the server's message, and the 503 as a
        // Preparing state whose message starts with 服务器错误.
        assertTrue(ConnectState.WaitingForPc(1, 15, "正在启动") in states)
        assertTrue(states.any { it is ConnectState.Preparing && it.message.startsWith("服务器错误，") })
        // Four ticket requests so far: one for the busy run, then 409, 503 and t1 in this run; the
        // failed launch is followed by exactly one release.
        assertEquals(4, paths.count { it.endsWith("/connect-ticket") })
        assertEquals(1, paths.count { it == "/api/v1/cloudpcs/pc-7/release" })

        // A credential retry fetches a fresh ticket; a plain tap reuses the cached one.
        tickets += ticket("t2")
        assertTrue(c.run(pc, Trigger.RETRY_CREDENTIAL) is ConnectState.Failed)
        assertEquals(ConnectState.Launched("办公室", "测试引擎", false), c.run(pc, Trigger.USER_TAP))
        // Ticket IDs t1, t2, t2 and a total of 5 requests show that RETRY_CREDENTIAL fetched a new
        // ticket and the plain tap after it reused t2 without asking again.
        assertEquals(listOf("t1", "t2", "t2"), engine.seen.map { it.ticketId })
        assertEquals(5, paths.count { it.endsWith("/connect-ticket") })
        assertEquals("pc-7" to "办公室", engine.seen.last().machineId to engine.seen.last().displayName)

        // The pre-flight probe was reported for the cloud PC.
        val deadline = System.currentTimeMillis() + 5_000
        // The reporter uploads on eventScope in real time, so the test waits up to 5 s for the
        // first body; it must carry the probe stage with code "open".
        while (eventBodies.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(eventBodies.first().contains(""""stage":"probe","code":"open""""))
    }

    @Test
    fun anAttemptCancelledWhileReleasingLeavesTheNextAttemptAlone() = runTest {
        // The engine never returns, so each attempt stays in Launching until cancelled; launches
        // counts how many attempts reached the engine.
        val launches = AtomicInteger()
        val c = coordinator(object : RdpEngine {
            override val id = "hang"
            override val name = "不返回的引擎"
            override fun isAvailable() = true
            override suspend fun launch(credential: Credential, options: RdpOptions): LaunchResult {
                launches.incrementAndGet()
                awaitCancellation()
            }
        })
        val pc = PcSummary(id = "pc-8", name = "会议室")
        tickets += ticket("t1")
        c.connect(pc, Trigger.USER_TAP)
        c.state.first { it is ConnectState.Launching }
        // Cancelled while launching, then tapped again while the old attempt still waits for its release.
        c.cancel()
        c.connect(pc, Trigger.USER_TAP)
        c.state.first { it is ConnectState.Launching }
        // Sleeping inside withContext(Dispatchers.Default) suspends the test body instead of
        // blocking the test thread, so coroutines on the test scheduler keep running. It waits
        // until the release arrives, then 1.5 s more so the delayed reply has come back.
        withContext(Dispatchers.Default) {
            while (paths.none { it.endsWith("/release") }) Thread.sleep(20)
            Thread.sleep(1_500)
        }
        // Finishing the old attempt's late release did not reset the state; the second attempt is
        // still Launching.
        assertTrue(c.state.value is ConnectState.Launching)
        // The second attempt still holds the gate, so a third tap starts nothing.
        c.connect(pc, Trigger.USER_TAP)
        withContext(Dispatchers.Default) { Thread.sleep(500) }
        // Exactly two launches reached the engine, so the third connect was ignored.
        assertEquals(2, launches.get())
        // The coordinator runs in the test scope, so the hanging attempt must be cancelled for
        // runTest to finish.
        c.cancel()
    }
}
