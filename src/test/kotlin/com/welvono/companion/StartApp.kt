/*
 * Waits for a text containing Vincular, prints the text of every node and renders the decor view
 * onto a bitmap. Native graphics mode is what makes that drawing produce real pixels.
 */
package com.welvono.companion

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: launches MainActivity as Android does (Robolectric is the Android
 * host here), prints the text the first screen shows and saves a screenshot in target/.
 * Not a test of its own (its name keeps it out of the test run).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        launch().use { scenario ->
            waitForText("Vincular")
            // An empty substring matches every node that has any text, and the unmerged tree keeps
            // each text separate instead of folding it into its parent.
            compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println(it) }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // This runs in onActivity after the wait, when the laid-out view has a size;
                // createBitmap rejects a zero width or height.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // The path is relative to the working directory, and mkdirs creates
                // target/screenshots if it is absent.
                val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
            }
        }
    }
}
