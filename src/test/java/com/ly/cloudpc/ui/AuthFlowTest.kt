/*
 * Drives the login page of MainActivity under Robolectric against a MockWebServer whose Backend
 * dispatcher plays the auth API on port 18080. A RuleChain watcher runs before the activity rule:
 * it prepares the app, binds the server and, when a test carries @SavedToken, stores that token,
 * so the activity starts with the backend and token already in place. Tests type and click by
 * visible labels and drag the captcha slider by touch. They then check both the PcListViewModel's
 * auth state and the Backend's maps of users, tokens, codes and sent requests.
 */
package com.ly.cloudpc.ui

import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ly.cloudpc.App
import com.ly.cloudpc.auth.AuthScene
import androidx.lifecycle.ViewModelProvider
import com.ly.cloudpc.prepareAppUnderTest
import com.ly.cloudpc.ui.PcListViewModel.AuthState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A token stored before MainActivity starts. */
@Retention(AnnotationRetention.RUNTIME)
annotation class SavedToken(val value: String)

/** Login page jobs driven through MainActivity against a small auth backend on the app's port. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /** Accounts, tokens and e-mail codes, enough for the auth endpoints the login page calls. */
    private class Backend : Dispatcher() {
        /**
         * Email to password. Password login compares the two strings exactly, and register and
         * reset overwrite the entry.
         */
        val users = mutableMapOf("a@ly.test" to "Secret#2024")
        /**
         * Token to email. Only "tok-live" is seeded, so any other saved token gets a 401 from /me.
         */
        val tokens = mutableMapOf("tok-live" to "a@ly.test")
        /**
         * Keyed "email|scene". A code is removed when it is checked, so each one can be used only
         * once.
         */
        val codes = mutableMapOf<String, String>()
        /**
         * Every code-send request body, in order. Its size also numbers the captcha tickets and
         * the codes.
         */
        val sends = mutableListOf<JsonObject>()
        /**
         * When true, the captcha endpoint answers HTTP 503 instead of a challenge.
         */
        var captchaDown = false

        override fun dispatch(request: RecordedRequest): MockResponse {
            // The body can be read only once. Any body that isn't a JSON object becomes an empty
            // object, so s() returns "" for every key.
            val raw = request.body.readUtf8()
            val b = if (raw.startsWith("{")) Json.parseToJsonElement(raw).jsonObject else JsonObject(emptyMap())
            fun s(k: String) = b[k]?.jsonPrimitive?.content.orEmpty()
            // The stored code is removed even when it doesn't match, so a wrong guess uses the
            // code up.
            fun code(scene: String) = codes.remove(s("email") + "|" + scene) == s("code")
            // Tokens are named from the map's current size. With tok-live seeded, the first login
            // issues "tok-1", and the map then holds two entries.
            fun login(email: String) = "tok-${tokens.size}".also { tokens[it] = email }
                .let { ok("""{"token":"$it","user":{"email":"$email","nickname":"n"}}""") }
            // Routing looks only at the path, not the method. Any other path answers with an empty
            // items list.
            return when (request.requestUrl!!.encodedPath) {
                "/api/v1/auth/local/options" -> ok("""{"register":true,"code_login":true,"password_reset":true}""")
                "/api/v1/auth/captcha" -> if (captchaDown) MockResponse().setResponseCode(503)
                else ok("""{"ticket":"t${sends.size}","bg":"$PNG","piece":"$PNG","piece_y":30}""")
                "/api/v1/auth/local/code/send" -> {
                    sends += b
                    // The code is "12345" plus the count of sends, so the first send stores
                    // "123451", which has six digits.
                    codes[s("email") + "|" + s("scene")] = "12345${sends.size}"
                    ok("{}")
                }
                "/api/v1/auth/local/register" -> if (code("register")) login(s("email").also { users[it] = s("password") }) else biz(40004)
                "/api/v1/auth/local/login" -> if (users[s("email")] == s("password")) login(s("email")) else biz(40102)
                "/api/v1/auth/local/login-code" -> if (code("login")) login(s("email")) else biz(40004)
                "/api/v1/auth/local/password/reset" -> if (code("reset")) ok("{}").also { users[s("email")] = s("password") } else biz(40004)
                "/api/v1/auth/me" -> tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]
                    ?.let { ok("""{"user":{"email":"$it","nickname":"n"}}""") }
                    ?: MockResponse().setResponseCode(401).setBody("""{"code":40101,"message":"未登录"}""")
                "/api/v1/auth/logout" -> ok("{}").also { tokens.remove(request.getHeader("Authorization")?.removePrefix("Bearer ")) }
                else -> ok("""{"items":[]}""")
            }
        }

        /**
         * ok wraps data in the code-0 envelope. biz answers HTTP 200 with a non-zero business code
         * and no data.
         */
        fun ok(data: String) = MockResponse().setBody("""{"code":0,"message":"ok","data":$data}""")
        fun biz(code: Int) = MockResponse().setBody("""{"code":$code,"message":"no"}""")
    }

    private val backend = Backend()
    /**
     * Reassigned by each start attempt in the watcher below.
     */
    private var server = MockWebServer()
    private val app: App get() = ApplicationProvider.getApplicationContext()
    /**
     * Not a rule on its own. The chain wraps it so the activity launches only after the watcher
     * has set things up.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(d: Description) {
            prepareAppUnderTest()
            // Other test classes may still hold the app's port for a moment.
            for (i in 1..240) {
                server = MockWebServer().apply { dispatcher = backend }
                if (runCatching { server.start(18080) }.isSuccess) break
                // Fails with a message only on the last try. Earlier failures just sleep and
                // retry.
                check(i < 240) { "port 18080 stays busy" }
                Thread.sleep(500)
            }
            // Stored before the activity rule launches, so the app sees the token at startup.
            d.getAnnotation(SavedToken::class.java)?.let { app.container.tokenStore.token = it.value }
        }

        // Shutting down after each test frees the port for the next test.
        override fun finished(d: Description) = server.shutdown()
    }).around(rule)

    /**
     * Resolved from the activity's store, so it is the same ViewModel the screen uses.
     */
    private val vm get() = ViewModelProvider(rule.activity)[PcListViewModel::class.java]

    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }
    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun loggedIn() = waitFor { vm.auth.value is AuthState.LoggedIn }

    /** Sends a code from the open tab: captcha overlay, slider drag, then the resend countdown. */
    private fun sendCode(email: String) {
        type("邮箱", email)
        click("发送验证码")
        waitFor { rule.onAllNodesWithContentDescription("拖动滑块").fetchSemanticsNodes().isNotEmpty() }
        val slider = rule.onNodeWithContentDescription("拖动滑块")
        // The drag presses 10 px right of the slider's left centre, then makes ten 12 px moves
        // with 50 ms pauses, 120 px in all. That spreads the gesture over time and space, and the
        // asserts below expect an x above 0 and at least 8 trajectory points.
        slider.performTouchInput { down(centerLeft + Offset(10f, 0f)) }
        repeat(10) {
            SystemClock.sleep(50)
            slider.performTouchInput { moveBy(Offset(12f, 0f)) }
        }
        slider.performTouchInput { up() }
        // The countdown text is expected only after the code request has been sent.
        waitForText("s 后重发")
        val sent = backend.sends.last()
        assertEquals(email, sent["email"]!!.jsonPrimitive.content)
        assertTrue(sent["captcha_x"]!!.jsonPrimitive.content.toInt() > 0)
        assertTrue(sent["trajectory"]!!.jsonArray.size >= 8)
        // The captcha state is cleared once the code has been sent.
        assertNull(vm.authUi.value.captcha)
    }

    @Test
    @SavedToken("tok-live")
    fun savedTokenOpensTheListAndLogoutReturnsToLogin() {
        loggedIn()
        waitForText("退出登录")
        click("退出登录")
        waitFor { vm.auth.value == AuthState.LoggedOut }
        waitForText("忘记密码？")
        assertNull(app.container.tokenStore.token)
        // Logout also reached the backend, which dropped the token from its map.
        assertFalse("tok-live" in backend.tokens)
    }

    @Test
    @SavedToken("tok-stale")
    fun aTokenTheBackendRefusesIsDroppedAndTheLoginPageShows() {
        // "tok-stale" is not in the Backend's tokens, so /me answers 401 and the app goes to the
        // logged-out state.
        waitFor { vm.auth.value == AuthState.LoggedOut }
        waitForText("忘记密码？")
        assertNull(app.container.tokenStore.token)
    }

    @Test
    fun passwordLoginStoresTheTokenAndOpensTheList() {
        waitForText("忘记密码？")
        type("邮箱", "a@ly.test")
        type("密码", "wrong-pass")
        click("登录")
        // A wrong password gets business code 40102, which shows as this message.
        waitForText("邮箱或密码不正确")
        // The "x" is appended to the wrong password. The replacement below then sets the whole
        // field.
        type("密码", "x") // editing clears the error
        assertTrue(rule.onAllNodesWithText("邮箱或密码不正确").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("密码").performTextReplacement("Secret#2024")
        click("登录")
        loggedIn()
        assertEquals("a@ly.test", (vm.auth.value as AuthState.LoggedIn).email)
        // mutableMapOf keeps insertion order, so the last key is the token login() has just
        // issued.
        assertEquals(backend.tokens.keys.last(), app.container.tokenStore.token)
    }

    @Test
    fun registerWithAnEmailCodeLogsIn() {
        waitForText("忘记密码？")
        click("注册")
        sendCode("new@ly.test")
        assertEquals("register", backend.sends.last()["scene"]!!.jsonPrimitive.content)
        // The code is read straight from the Backend's map under its "email|scene" key.
        type("验证码", backend.codes.getValue("new@ly.test|register"))
        type("设置密码（至少 8 位）", "12345678")
        click("注册并登录")
        waitForText("这个密码太常见了") // AuthRules stops it before the model
        rule.onNodeWithText("设置密码（至少 8 位）").performTextReplacement("Fresh#2025pw")
        click("注册并登录")
        loggedIn()
        // The Backend stored the password the register call sent.
        assertEquals("Fresh#2025pw", backend.users["new@ly.test"])
    }

    @Test
    fun loginByEmailCode() {
        waitForText("忘记密码？")
        click("验证码登录")
        sendCode("a@ly.test")
        type("验证码", backend.codes.getValue("a@ly.test|login"))
        click("登录")
        loggedIn()
    }

    @Test
    fun resetPasswordThenTheNewOneIsSet() {
        waitForText("忘记密码？")
        click("忘记密码？")
        sendCode("a@ly.test")
        type("验证码", backend.codes.getValue("a@ly.test|reset"))
        type("新密码（至少 8 位）", "Another#2025")
        click("重置密码")
        waitForText("密码已重置，请用新密码登录")
        assertEquals("Another#2025", backend.users["a@ly.test"])
        // A reset does not log in: the state stays logged out.
        assertEquals(AuthState.LoggedOut, vm.auth.value)
    }

    @Test
    fun offlineModeIsEnteredWithoutLoginAndLeftBackToLogin() {
        waitForText("忘记密码？")
        click("不登录，先用本地电脑")
        waitForText("退出离线")
        // Offline mode is kept in the app's settings, not only in the screen.
        assertTrue(app.container.settings.offline)
        click("退出离线")
        waitForText("忘记密码？")
        assertFalse(app.container.settings.offline)
    }

    @Test
    fun inputChecksAndFailuresReachTheLoginPage() {
        waitForText("忘记密码？")
        // The ViewModel is called directly on the UI thread to skip the form, with a blank email
        // and an empty password.
        rule.runOnUiThread { vm.login(" ", "") }
        waitForText("请填写邮箱和密码")
        rule.runOnUiThread { vm.requestCode("not-an-email", AuthScene.LOGIN) }
        waitForText("邮箱格式不正确")
        // A request rejected by the input check leaves no pending scene behind.
        assertNull(vm.authUi.value.pendingScene)
        // The captcha can't be fetched: the error shows, and no overlay or pending scene is left.
        backend.captchaDown = true
        click("注册")
        type("邮箱", "b@ly.test")
        click("发送验证码")
        // The HTTP status is shown in the error text.
        waitForText("服务器暂时不可用（503）")
        assertNull(vm.authUi.value.pendingScene)
        assertFalse(vm.authUi.value.sending)
        assertTrue(rule.onAllNodesWithContentDescription("拖动滑块").fetchSemanticsNodes().isEmpty())
        // A code that is not six digits never reaches the backend.
        type("验证码", "12a4")
        type("设置密码（至少 8 位）", "Fresh#2025pw")
        click("注册并登录")
        waitForText("请输入 6 位数字验证码")
        // sends records only code-send requests. It is empty, so the failed captcha led to no code
        // being sent at all.
        assertTrue(backend.sends.isEmpty())
    }

    private companion object {
        /** A 1×1 PNG, base64. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}
