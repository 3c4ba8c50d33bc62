/*
 * Drives the UU page of MainActivity under Robolectric on a tall w411dp-h1400dp screen against a
 * MockWebServer on port 18080. The server's dispatcher answers by path, wrapping data in an
 * envelope with code 0. Before the activity starts, the rule prepares the app, sets the
 * dispatcher, starts the server and stores "ly-token", so the page opens logged in. The test types
 * a server address, then checks the fetched list, the Authorization header and the saved address.
 * It also covers connect with and without the UU package installed, copying to the clipboard, and
 * a 404 path.
 */
package com.ly.cloudpc.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ly.cloudpc.App
import com.ly.cloudpc.prepareAppUnderTest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The UU page from MainActivity, logged in: list fetched with the LY login, connect, copy, a 404 with its snippet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class UuScreenTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            prepareAppUnderTest()
            // /wrong/uuyc/list gives a 404 with no body and /wrong/uuyc a 404 with an HTML body
            // split over two lines; any other path gets an empty data object.
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                    "/api/v1/auth/me" -> ok("""{"user":{"email":"me@ly.test","nickname":"me"}}""")
                    "/api/v1/cloudpcs", "/api/v1/cloudpcs/mine" -> ok("""{"items":[]}""")
                    "/api/uuyc/list" -> ok(
                        """{"items":[{"device_id":"dev-1","code":"4821","name":"书房电脑",""" +
                            """"expires_at":1893456000,"controlled_login":true}]}""",
                    )
                    "/wrong/uuyc/list" -> MockResponse().setResponseCode(404)
                    "/wrong/uuyc" -> MockResponse().setResponseCode(404).setBody("<h1>Not\n Found</h1>")
                    else -> ok("{}")
                }
            }
            server.start(18080)
            app.container.tokenStore.token = "ly-token"
        }

        override fun after() = server.shutdown()
    }).around(compose)

    /**
     * Puts data inside the success envelope the app expects.
     */
    private fun ok(data: String) = MockResponse().setBody("""{"code":0,"message":"ok","data":$data}""")

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so the wait polls until the
     * text appears or 10 s pass.
     */
    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * takeRequest blocks until a request arrives and the loop skips other paths such as /auth/me,
     * so this blocks for good if the path is never asked.
     */
    private fun request(path: String): RecordedRequest {
        while (true) server.takeRequest().let { if (it.path == path) return it }
    }

    @Test
    fun fetchConnectCopyAndErrorFromTheListPage() {
        // Waits for the UU tab, which appears once the logged-in start has settled.
        waitText("UU")
        compose.onNodeWithText("UU").performClick()
        val address = compose.onNode(hasSetTextAction() and hasText("服务器地址"))
        // The address ends in /uuyc, and the client asks /api/uuyc/list for it, as the header
        // check below confirms.
        address.performTextInput("http://127.0.0.1:18080/api/uuyc")
        compose.onNodeWithText("获取连接码").performClick()
        waitText("书房电脑")
        compose.onNodeWithText("设备：dev-1").assertExists()
        compose.onNodeWithText("连接码：4821").assertExists()
        assertEquals("Bearer ly-token", request("/api/uuyc/list").getHeader("Authorization"))
        // A successful fetch stores the typed address in the settings.
        assertEquals("http://127.0.0.1:18080/api/uuyc", app.container.settings.uuServerUrl)

        // UU Remote is not installed: the download page opens.
        compose.onNodeWithText("连接").performScrollTo().performClick()
        waitText("未安装 UU 远程，已打开下载页")
        // nextStartedActivity takes the intent off Robolectric's queue, so the later read sees the
        // following launch.
        assertEquals("https://uuyc.163.com/", shadowOf(app).nextStartedActivity.dataString)
        // Installed: the deep link goes to its activity with device, code and the controlled-login flag.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.netease.uuremote" })
        compose.onNodeWithText("连接").performScrollTo().performClick()
        waitText("已打开 UU 远程，正在连接 dev-1")
        val link = shadowOf(app).nextStartedActivity
        assertEquals("uuremote://remote/connect?device_id=dev-1&code=4821&controlled_login=1", link.dataString)
        assertEquals("com.remote.deeplink.ui.DeepLinkActivity", link.component?.className)

        compose.onNodeWithText("复制").performScrollTo().performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertEquals("4821", clip?.getItemAt(0)?.text.toString())

        // A wrong address: /list answers 404, so the address as typed is asked too; its page shows as a snippet.
        address.performTextReplacement("http://127.0.0.1:18080/wrong/uuyc")
        compose.onNodeWithText("获取连接码").performClick()
        waitText("服务器返回 HTTP 404")
        compose.onNodeWithText("返回内容：<h1>Not Found</h1>").assertExists()
        // The failed fetch also clears the earlier list.
        assertEquals(0, compose.onAllNodesWithText("书房电脑").fetchSemanticsNodes().size)
    }
}
