/*
 * Drives a PcListViewModel under Robolectric against a MockWebServer on port 18080, which a
 * PcBackend dispatcher answers. A token of "t" is stored before each test so the model starts
 * logged in. Each test builds the model through loggedIn, which pumps the main looper until login
 * and both loads have finished. It then calls the model's form, failure and load entry points and
 * reads its ui, auth and messages flows. The backend's seen list holds "METHOD path" strings, and
 * counting them shows which calls reached the network.
 */
package com.ly.cloudpc.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ly.cloudpc.App
import com.ly.cloudpc.stubs.AndroidKeyStoreStandIn
import com.ly.cloudpc.util.AppError
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The list model's rules: form checks, cloud failures, the cooldown and loading my submissions. */
@RunWith(RobolectricTestRunner::class)
class PcListViewModelTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val backend = PcBackend()
    private val server = MockWebServer()
    /**
     * A getter, so each use asks Robolectric afresh for the shadow of the main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        // Runs first so the in-memory provider is registered before the token is set below.
        AndroidKeyStoreStandIn.install()
        server.dispatcher = backend
        server.start(18080)
        app.container.tokenStore.token = "t"
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Loops until the condition holds, draining the main looper and sleeping 10 ms between checks
     * so work on other threads can land. After about 10 s, check throws
     * IllegalStateException("timed out").
     */
    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            looper.idle()
            Thread.sleep(10)
        }
    }

    /**
     * Waits for LoggedIn with neither the list nor the submissions still loading, so each test
     * starts from a settled state.
     */
    private fun loggedIn(): PcListViewModel = PcListViewModel(app).also { vm ->
        settle { vm.auth.value is PcListViewModel.AuthState.LoggedIn && !vm.ui.value.loading && !vm.ui.value.submissionsLoading }
    }

    /**
     * A complete form with a name, since a cloud submit requires one.
     */
    private val valid = MachineFormInput(name = "实验室", host = "10.1.1.1", account = "lab")

    @Test
    fun submitLocalChecksHostAccountPortInOrderAndSavesWithDefaults() {
        val vm = loggedIn()
        // A blank host and an empty account yield the host message, so host is checked before
        // account.
        vm.submitLocal(MachineFormInput(host = " ", account = ""))
        assertEquals("请填写连接地址", vm.ui.value.formError)
        // The port "x" is also invalid, but the account message wins, so account comes before
        // port.
        vm.submitLocal(MachineFormInput(host = "h", account = " ", portText = "x"))
        assertEquals("请填写 Windows 账号", vm.ui.value.formError)
        vm.submitLocal(MachineFormInput(host = "h", account = "a", portText = "70000"))
        assertEquals("端口应为 1~65535", vm.ui.value.formError)

        vm.submitLocal(MachineFormInput(host = " 10.0.0.2 ", account = "a", portText = "", password = "x", passwordless = true))
        val saved = app.container.localMachines.all().single()
        assertEquals(listOf<Any>("10.0.0.2", "10.0.0.2", 3389, ""), listOf(saved.name, saved.host, saved.port, saved.password))
        assertEquals(saved.id, vm.ui.value.items.first().id)
        assertNull(vm.ui.value.formError)
    }

    @Test
    fun submitCloudChecksTheNameThenHoldsDuringTheCooldownWhichRoundsUp() {
        val vm = loggedIn()
        vm.submitCloud(valid.copy(name = " "), editingId = null)
        assertEquals("请填写名称", vm.ui.value.formError)

        // retry_after 90 starts a 90-second cooldown and shows the rejection text as the form
        // error.
        vm.onCloudFailed(AppError.SubmitRejected(42901, "提交太频繁", 90, emptyMap(), null))
        assertEquals(90L, vm.cooldownRemainingSeconds())
        assertEquals("提交太频繁", vm.ui.value.formError)
        vm.submitCloud(valid, editingId = null)
        assertEquals("还在提交冷却里，约 1 分钟后再试", vm.ui.value.formError)
        // An error without retry_after leaves the running cooldown alone.
        val endsAt = vm.ui.value.cooldownEndsAt
        // The detail "down" does not change the text: the shown error equals that of
        // Network(null).
        vm.onCloudFailed(AppError.Network("down"))
        assertEquals(endsAt, vm.ui.value.cooldownEndsAt)
        assertEquals(AppError.Network(null).userMessage, vm.ui.value.formError)

        // 90 000 − 89 001 leaves 999 ms, reported as 1 s, so remaining seconds round up; 999 ms
        // more leaves exactly 0.
        looper.idleFor(Duration.ofMillis(89_001))
        assertEquals(1L, vm.cooldownRemainingSeconds())
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(0L, vm.cooldownRemainingSeconds())
        // Both refused submits, the blank name and the one during the cooldown, were stopped
        // before any POST.
        assertFalse(backend.seen.any { it.startsWith("POST /api/v1/cloudpcs") })
    }

    @Test
    fun onCloudFailedKeepsFieldErrorsDisablesOnFeatureOffAndLogsOutOn401() {
        val vm = loggedIn()
        vm.openForm(FormMode.CLOUD_NEW)
        // Code 42200 with field errors keeps the form open and stores the per-field map; without
        // retry_after no cooldown starts.
        vm.onCloudFailed(AppError.SubmitRejected(42200, "资料不完整", null, mapOf("rdp_user" to "账号不对"), null))
        assertEquals(mapOf("rdp_user" to "账号不对"), vm.ui.value.formFieldErrors)
        assertNull(vm.ui.value.cooldownEndsAt)
        assertTrue(vm.ui.value.formVisible)

        vm.onCloudFailed(AppError.SubmitRejected(40304, "当前账号未开放提交云电脑", null, emptyMap(), null))
        assertTrue(vm.ui.value.submitDisabled)
        assertFalse(vm.ui.value.formVisible)
        // The 2-second timeout makes the test fail rather than hang if no message is emitted.
        assertEquals("当前账号未开放提交云电脑", runBlocking { withTimeout(2_000) { vm.messages.first() } })
        // Once submitting is off, my submissions are no longer fetched.
        val fetched = backend.seen.count { it == "GET /api/v1/cloudpcs/mine" }
        vm.loadSubmissions()
        assertEquals(fetched, backend.seen.count { it == "GET /api/v1/cloudpcs/mine" })

        vm.openForm(FormMode.LOCAL)
        // Unauthorized clears the stored token, logs out and closes the form, even one in LOCAL
        // mode.
        vm.onCloudFailed(AppError.Unauthorized("http=401"))
        assertNull(app.container.tokenStore.token)
        assertEquals(PcListViewModel.AuthState.LoggedOut, vm.auth.value)
        assertFalse(vm.ui.value.formVisible)
    }

    @Test
    fun loadSubmissionsSetsTheCooldownHidesListedOnesAndHandles401AndFeatureOff() {
        // "a" is approved and usable, so it is left out of the submissions and only "b" remains;
        // can_submit false with retry_after 0 still holds a 1-second cooldown.
        backend.ok(
            "GET /api/v1/cloudpcs/mine",
            """{"items":[{"id":"a","name":"已上架","usable":true,"audit_status":"approved"},""" +
                """{"id":"b","name":"待审","audit_status":"pending"}],"can_submit":false,"retry_after":0}""",
        )
        val vm = loggedIn()
        assertEquals(listOf("b"), vm.ui.value.submissions.map { it.id })
        assertEquals(1L, vm.cooldownRemainingSeconds()) // can_submit=false always holds at least a second

        // HTTP 200 with code 40101 in the body still counts as an expired login.
        backend.reply("GET /api/v1/cloudpcs/mine", 200, """{"code":40101,"message":"登录已过期，请重新登录"}""")
        vm.loadSubmissions()
        settle { vm.auth.value == PcListViewModel.AuthState.LoggedOut }
        assertNull(app.container.tokenStore.token)

        app.container.tokenStore.token = "t"
        // A 403 carrying 40304 turns submitting off, empties the submissions and sets no
        // submissions error.
        backend.reply("GET /api/v1/cloudpcs/mine", 403, """{"code":40304,"message":"当前账号未开放提交云电脑"}""")
        vm.loadSubmissions()
        settle { vm.ui.value.submitDisabled }
        assertEquals(emptyList<Any>(), vm.ui.value.submissions)
        assertNull(vm.ui.value.submissionsError)
    }
}
