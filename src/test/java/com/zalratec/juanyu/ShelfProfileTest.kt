/*
 * Exercises the shelf and profile screens through MainActivity. It covers the list/grid toggle,
 * removal by long press down to the empty panel, and the dark appearance checked by a screen
 * pixel. It also covers the about page, the licence list with one licence text, and an online book
 * kept on the shelf after the activity is recreated. freshViewModelFactory runs first so each
 * test's view model uses that test's Application. Reading LocalStore confirms what the screens
 * stored.
 */
package com.zalratec.juanyu

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.LocalStore
import com.zalratec.juanyu.source.onlineBookId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 书架, 我的, 关于 and 开源许可 through MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp")
class ShelfProfileTest {
    @get:Rule(order = 0) val factory = freshViewModelFactory()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each read builds a LocalStore over the current activity.
     */
    private val store get() = LocalStore(compose.activity)
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Matches the title only on a node that also handles long clicks, so other text with the same
     * title is not picked up.
     */
    private fun shelfRow(title: String) = hasText(title) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    @Test fun shelfGridToggleLongPressRemovalAndEmptyPanel() {
        compose.readyModel()
        // One click leaves grid mode: the button's description becomes 切换网格 and the stored grid
        // flag reads false.
        compose.onNodeWithContentDescription("切换列表").performClick()
        compose.onNodeWithContentDescription("切换网格").assertExists()
        assertFalse(store.grid())
        for (title in listOf("山月不知归", "长街听潮")) {
            compose.onNode(shelfRow(title)).performTouchInput { longClick() }
            compose.onNodeWithText("移出书架").performClick()
            // Waiting for the row to disappear makes sure each removal has landed before the next
            // title is pressed; after both, the stored shelf is empty.
            compose.waitUntilDoesNotExist(shelfRow(title), 5_000)
        }
        assertEquals(emptySet<String>(), store.shelf())
        compose.onNodeWithText("书架，等一个好故事").assertExists()
        compose.onNodeWithText("去找书").performClick()
        compose.onNodeWithText("找一本，慢慢读").assertExists()
    }

    @Test fun appearanceAboutAndLicences() {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("深色").performClick()
        // The 深色 choice is stored as appearance value 2.
        assertEquals(2, store.appearance())
        compose.waitForIdle()
        // NATIVE graphics mode makes captureToImage draw real pixels. The pixel 2 px from the left
        // edge at half height must equal the given ARGB value.
        val shot = compose.onRoot().captureToImage().asAndroidBitmap()
        assertEquals(0xFF171D20.toInt(), shot.getPixel(2, shot.height / 2))

        compose.onNodeWithText("关于卷屿").performClick()
        (listOf(R.string.brand_name, R.string.brand_english, R.string.brand_slogan, R.string.about_intro)
            .map(compose.activity::getString) + "V1.0.1").forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithText("开源许可与版权声明").performClick()
        val titles = listOf("组件来源与版权声明", "Legado · GPL-3.0", "OpenJDK · GPL-2.0 与 Classpath 例外", "Pagecurl · Apache-2.0", "Rhino · MPL-2.0")
        titles.forEach { compose.waitUntilAtLeastOneExists(hasText(it), 5_000) }
        // Opening the Legado entry shows its licence text. The first back returns to the entry,
        // which shows the file name without the text, and the second back returns to the profile
        // page.
        compose.onNodeWithText("Legado · GPL-3.0").performClick()
        val paragraph = "The GNU General Public License is a free, copyleft license for software and other kinds of works."
        compose.waitUntilAtLeastOneExists(hasText(paragraph), 5_000)
        back()
        compose.onNodeWithText("legado-GPL-3.0.txt").assertExists()
        compose.onNodeWithText(paragraph).assertDoesNotExist()
        back()
        compose.onNodeWithText("JUANYU").assertExists()
    }

    @Test fun onlineBookAddedFromDetailIsOnTheShelfAfterRestart() {
        val vm = compose.readyModel()
        val url = "https://books.example/book/7"
        // The id comes from onlineBookId over the source id and detail URL, and the same two
        // values are set on the book.
        val book = Book(onlineBookId("src-7", url), "潮汐之外", "沈渡", "奇幻", "一本在线书。", 2, sourceId = "src-7", detailUrl = url, identityVersion = 1)
        // The book is put in the repository first so that toggleShelf can find it by id.
        vm.repository.remember(listOf(book))
        compose.runOnUiThread { vm.toggleShelf(book.id) }
        until { book.id in vm.shelf }
        // A restart: the view model is dropped and the activity built again from storage.
        compose.runOnUiThread { compose.activity.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
        compose.waitUntilAtLeastOneExists(shelfRow("潮汐之外"), 10_000)
    }
}
