/*
 * Runs MainActivity under Robolectric with a Compose rule and exercises the SSH page against
 * MinaSshd, an SSH server on loopback. Each test instance creates its own server, and the server
 * is closed after the test. The rule chain runs prepareAppUnderTest before the compose rule
 * launches the activity. The first test drives everything through labels and content descriptions
 * and waits on the SshViewModel fetched from the activity's ViewModelProvider. The second test
 * calls that model and SshConnection directly to check a late open after disconnect and the
 * cancelling of a hanging sample.
 */
package com.ly.cloudpc.ui

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.ly.cloudpc.data.local.SshHost
import com.ly.cloudpc.ssh.MinaSshd
import com.ly.cloudpc.ssh.SshConnection
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.ly.cloudpc.prepareAppUnderTest
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import java.net.ServerSocket
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SSH page from MainActivity against Apache MINA SSHD on loopback, as a user drives it. */
@RunWith(RobolectricTestRunner::class)
class SshScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule runs first, so the app is prepared before the activity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = prepareAppUnderTest()
    }).around(compose)

    private val sshd = MinaSshd()

    @After
    fun stop() = sshd.close()

    /**
     * Picks an editable node by its label text, so it works even when several fields are shown.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Waits for the model; the main looper is run meanwhile, since under Robolectric it runs on the test thread. */
    private fun SshViewModel.until(ms: Long, cond: (SshViewModel.UiState) -> Boolean) = runCatching {
        // A timeout in waitUntil is rethrown as an AssertionError whose message is the model's
        // state, which shows where the flow stopped.
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond(ui.value) }
    }.getOrElse { throw AssertionError(ui.value.toString(), it) }

    @Test
    fun addTrustMonitorTerminalEditErrorAndDelete() {
        val vm = ViewModelProvider(compose.activity)[SshViewModel::class.java]
        // Skips the login and goes through local mode to the SSH tab, which is empty at first.
        compose.onNodeWithText("不登录，先用本地电脑").performClick()
        compose.onNodeWithText("SSH").performClick()
        compose.onNodeWithText("还没有 SSH 服务器，点右上角「+」添加。").assertExists()

        compose.onNodeWithContentDescription("添加服务器").performClick()
        field("备注名称").performTextInput("测试机")
        field("地址（IP 或域名）").performTextInput("127.0.0.1")
        // Replaced rather than typed, so any text already in the field is dropped before the
        // server's port goes in.
        field("端口").performTextReplacement(sshd.port.toString())
        field("用户名").performTextInput(MinaSshd.USER)
        field("密码").performTextInput(MinaSshd.PASSWORD)
        compose.onNodeWithText("添加").performScrollTo().performClick()

        // First contact: the host key's fingerprint is shown for the user to trust.
        vm.until(15_000) { it.pendingTrust != null }
        compose.onNodeWithText("确认主机指纹").assertExists()
        compose.onNodeWithText(sshd.fingerprint).assertExists()
        compose.onNodeWithText("信任并连接").performClick()
        // A longer wait, because login and the first status sample must both finish.
        vm.until(30_000) { it.snapshot != null }
        compose.onNodeWithText("已连接").assertExists()
        // Matched as a substring because the system line holds more than this word.
        compose.onNodeWithText("linux", substring = true).assertExists()
        compose.onNodeWithText("运行时间").performScrollTo().assertExists()

        compose.onNodeWithText("打开终端").performScrollTo().performClick()
        vm.until(15_000) { it.terminalLive }
        // The backslash keeps Kotlin from templating, so the shell gets $((6*7)); the output 42
        // differs from the typed command, so its presence shows the server ran it.
        field("输入命令").performTextInput("echo \$((6*7))")
        compose.onNodeWithText("发送").performClick()
        vm.until(15_000) { "42" in it.terminalLines }
        compose.onNodeWithText("42").assertExists()
        compose.onNodeWithText("清屏").performClick()
        vm.until(5_000) { it.terminalLines.isEmpty() }
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("打开终端").performScrollTo().assertExists()

        // Edited to a closed port: the selected host is dropped, and connecting shows the error with retry.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("修改"))
        compose.onNodeWithContentDescription("修改").performClick()
        // Binds port 0 for a free port and releases it on return, so nothing is expected to listen
        // there and the connection is refused.
        field("端口").performTextReplacement(ServerSocket(0).use { it.localPort }.toString())
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.onNodeWithText("连接").performClick()
        vm.until(15_000) { it.error != null }
        compose.onNodeWithText("服务器拒绝连接，请确认 SSH 服务已开启、端口填对。").performScrollTo().assertExists()
        compose.onNodeWithText("重试").performScrollTo().performClick()
        // After a retry the error shows again, and connecting has finished.
        vm.until(15_000) { it.error != null && !it.connecting }

        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("删除"))
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText("删除这台服务器？").assertExists()
        // Clicks the dialog's text button; the icon was found by content description instead.
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("还没有 SSH 服务器，点右上角「+」添加。").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("SSH").assertExists()
    }

    @Test
    fun aLateOpenIsClosedAndAHangingSampleGivesWayToCancellation() {
        val vm = ViewModelProvider(compose.activity)[SshViewModel::class.java]
        // Disconnected while the server still holds the login: the open that ends later is not kept.
        MinaSshd(authDelayMs = 1_500).use { slow ->
            val host = SshHost("slow", "慢", "127.0.0.1", slow.port, MinaSshd.USER, MinaSshd.PASSWORD)
            vm.connectTo(host, trustUnknownHostKey = true)
            vm.disconnect()
            // Pumps the looper for about 4 s, long enough for the delayed open to end, then checks
            // that it was not kept as the connection.
            repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            assertNull(vm.connection)
            assertFalse(vm.ui.value.connected)
        }
        // A sample whose command hangs gives way when its coroutine is cancelled, as the 20-second limit does.
        MinaSshd(command = { "sleep 60" }).use { hanging ->
            val connection = SshConnection(
                "127.0.0.1", hanging.port, MinaSshd.USER, MinaSshd.PASSWORD, File(compose.activity.filesDir, "hanging_hosts"),
            )
            connection.open(trustUnknownHostKey = true)
            val started = System.currentTimeMillis()
            // The command sleeps 60 s, so a null from the 1-second timeout means the sample was
            // cancelled rather than finished.
            assertNull(runBlocking { withTimeoutOrNull(1_000) { sampleOnceOutcome(connection, vm) } })
            // Well under the 60-second sleep, which shows the cancellation reached the blocking
            // call.
            assertTrue(System.currentTimeMillis() - started < 10_000)
            connection.close()
        }
    }
}
