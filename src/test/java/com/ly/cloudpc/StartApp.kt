/*
 * Starts the real MainActivity under Robolectric as a startup tool. It waits for the login check
 * to finish, and logs in through the UI when -Dly.email and -Dly.password are set and the email
 * field is showing. Then it renders the decor view into a PNG and prints every text in the
 * semantics tree. Controls are found by their visible Chinese labels, so changing those labels
 * breaks it.
 */
package com.ly.cloudpc

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ly.cloudpc.stubs.AndroidKeyStoreStandIn
import com.ly.cloudpc.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: MainActivity, through App as the manifest declares them,
 * under Robolectric (the Android host here), talking to the backend the app's setting names.
 * -Dly.email=… -Dly.password=… log in first. Leaves target/start/screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * True when at least one node carries exactly this text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        // Waits up to 20 s for the "checking login" text to disappear; after that, waitUntil fails
        // with a timeout.
        rule.waitUntil(20_000) { !shown("正在检查登录状态…") }
        val email = System.getProperty("ly.email")
        val password = System.getProperty("ly.password")
        // The login runs only when both properties are given and the form is on screen, so an
        // existing session skips it.
        if (email != null && password != null && shown("邮箱")) {
            rule.onNodeWithText("邮箱").performTextInput(email)
            rule.onNodeWithText("密码").performTextInput(password)
            // More than one node may carry the login text, and the first match is clicked.
            rule.onAllNodesWithText("登录")[0].performClick()
            rule.waitUntil(20_000) { !shown("邮箱") }
        }
        Thread.sleep(2_000) // lets the list and probes come in
        rule.waitForIdle()
        val decor = rule.activity.window.decorView
        // The bitmap takes the decor view's size under the w400dp-h800dp qualifier; NATIVE
        // graphics mode lets draw produce real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
        println("texts shown:")
        // The unmerged tree keeps each child's own text, which the merged tree would fold into its
        // parents.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    /**
     * Walks the tree depth-first: a node's Text entries, then its editable text if not empty, then
     * its children, so the output follows tree order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null })) +
            node.children.flatMap { texts(it) }
}
