/*
 * Launches MainActivity under Robolectric on a 411×891dp screen and waits for the first shelf
 * title. It then prints every text node on the first screen and checks that both default book
 * titles and the three bottom-bar labels are among them. Finally it writes a PNG screenshot of the
 * root node to target/start.png.
 */
package com.zalratec.juanyu

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** MainActivity starts on 书架. This is also the README's start command: it prints the first screen's texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * Rule order 0 puts this rule outside the compose rule, so whatever freshViewModelFactory sets
     * up is in place before MainActivity is created.
     */
    @get:Rule(order = 0) val factory = freshViewModelFactory()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @OptIn(ExperimentalTestApi::class)
    @Test fun startsOnTheShelfWithTheDefaultBooksAndTheBottomBar() {
        // The test fails if the title has not appeared within 15 000 ms.
        compose.waitUntilAtLeastOneExists(hasText("长街听潮"), 15_000)
        // The unmerged tree lists texts that a parent would otherwise merge, one entry per node.
        // Each node's text list is joined with spaces, so the later `in` checks need a whole-node
        // match.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" ") }
        println("== first screen ==\n" + texts.joinToString("\n"))
        // The label is passed as the assertion message, so a failure names the missing text.
        listOf("长街听潮", "山月不知归", "书架", "找书", "我的").forEach { assertTrue(it, it in texts) }
        val shot = File("target/start.png")
        // The relative path resolves against the working directory, and the target directory must
        // already exist or opening the stream throws. PNG is lossless, so the quality argument of
        // 100 has no effect.
        shot.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${shot.absolutePath}")
    }
}
