// The start: does the Android host's part for running the app on this machine. It starts the
// backend stand-in (stubs/server), points the app's settings at it, launches the real MainActivity
// under Robolectric, runs the main looper until the first screen after the splash is up (signing
// in first when -Dsped.start.email and -Dsped.start.password are given), prints the texts on screen
// and writes a screenshot. Run it with the start command in README.md.
package com.solribex.sped.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.solribex.sped.AppTest
import com.solribex.sped.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets view.draw render real pixels, so the screenshot shows the screen as
 * laid out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Matches every node, so texts() reads the whole tree.
     */
    private val anyNode = SemanticsMatcher("any node") { true }
    private val loading = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    /**
     * The unmerged tree keeps child texts separate, such as a button's label. Each node yields its
     * texts plus its content descriptions joined into one line.
     */
    private fun texts() = compose.onAllNodes(anyNode, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString())
        }

    /** Waits until a screen with something to tap is up: the splash and the loading screen have none. */
    private fun awaitScreen() = compose.waitUntil(20_000) {
        // The first node with a click action marks the wait's end.
        compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun start() {
        // Must run before the activity is built, so the app starts with its settings pointed at
        // the backend.
        AppTest.pointAppAtBackend()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitScreen()
        val email = System.getProperty("sped.start.email")
        if (!email.isNullOrEmpty()) {
            compose.onNodeWithText("Email").performTextInput(email)
            compose.onNodeWithText("Password").performTextInput(System.getProperty("sped.start.password").orEmpty())
            compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
            // '&&' binds before '||': the wait ends once the title shows and the Email field is
            // gone, or once a text containing "linked" or "Invalid" appears. A failed sign-in
            // therefore ends it too.
            compose.waitUntil(20_000) { "SpEd Scheduler" in texts() && "Email" !in texts() || texts().any { "linked" in it || "Invalid" in it } }
            // Then until the signed-in screen has loaded: no progress indicator left.
            compose.waitUntil(20_000) { compose.onAllNodes(loading).fetchSemanticsNodes().isEmpty() }
        }
        println("Screen texts:")
        texts().forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Resolved against the working directory the run starts in.
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
