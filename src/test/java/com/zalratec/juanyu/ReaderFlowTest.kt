package com.zalratec.juanyu

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.zalratec.juanyu.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * 书架 → 长街听潮 → 详情 → 开始阅读 → 翻到下一章 → 返回 → 从书架继续阅读，回到同一章同一页;
 * an online chapter that fails shows 重新加载, and retrying loads it; a detail naming another work
 * offers 换源 on the detail page, and closing it leaves the next book's reader alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderFlowTest {
    private val siteRule = SiteRule()
    private val site = siteRule.site
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(siteRule).around(compose)

    // compose.waitUntil leaves the main looper, where the view model resumes after its IO work, unrun.
    private fun settle(condition: () -> Boolean) {
        repeat(200) { compose.waitForIdle(); if (condition()) return; compose.mainClock.advanceTimeBy(50); Thread.sleep(20) }
        error("timed out")
    }
    private fun wait(matcher: SemanticsMatcher) = settle { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(x: Float) = compose.onRoot().performTouchInput { click(Offset(width * x, height / 2f)) }
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** 找书 → [title] → the found row by [author], through the stand-in site. */
    private fun openFound(title: String, author: String) {
        wait(hasText("找书"))
        compose.onNodeWithText("找书").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(title)
        compose.onNode(hasSetTextAction()).performImeAction()
        val row = hasText(author, substring = true) and hasClickAction()
        wait(row)
        compose.onNode(hasScrollAction()).performScrollToNode(row)
        compose.onNode(row).performClick()
    }

    /** The footer "page / pages 页" of the shown page, or null while none is drawn. */
    private fun page(): Pair<Int, Int>? = runCatching {
        val text = compose.onNode(hasText(" 页", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        text.split(" / ", " 页").let { it[0].toInt() to it[1].toInt() }
    }.getOrNull()

    @Test fun readsIntoTheNextChapterAndResumesThere() {
        val vm = ViewModelProvider(compose.activity)[ReaderViewModel::class.java]
        wait(hasText("长街听潮"))
        val row = hasText("长街听潮") and hasClickAction()
        compose.onNode(hasScrollAction()).performScrollToNode(row)
        compose.onNode(row).performClick()
        wait(hasText("书籍详情"))
        wait(hasText("8 章 · 原创演示", substring = true))
        compose.onNodeWithText("已在书架").assertExists()
        compose.onNodeWithText("开始阅读").performClick()

        wait(hasText("1 / 8 章"))
        compose.runOnIdle { assertEquals("山城的雨下了整整九天。石阶上的青苔吸饱了水，踩上去会发出很轻的叹息。", vm.content!!.paragraphs.first()) }
        // A middle tap shows the controls (no 换源 for an offline book), a second one hides them.
        tap(0.5f)
        wait(hasText("长街听潮  ·  第一章  雨停以前"))
        compose.onNodeWithText("换源").assertDoesNotExist()
        tap(0.5f)
        settle { compose.onAllNodes(hasText("阅读设置")).fetchSemanticsNodes().isEmpty() }

        // Right taps turn to the last page, where the next chapter is prefetched, then into it.
        val pages = page()!!.second
        repeat(pages - 1) { tap(0.9f) }
        settle { page() == pages to pages && vm.nextPreview?.chapter?.id == "tide-1" }
        tap(0.9f)
        settle { vm.content?.chapter?.id == "tide-1" && !vm.loading && page()?.first == 1 }
        wait(hasText("2 / 8 章"))
        val pages2 = page()!!.second
        assertTrue("chapter two fits one page", pages2 > 1)
        tap(0.9f)
        settle { page() == 2 to pages2 }
        val saved = compose.runOnIdle { vm.positions.getValue("tide") }
        assertEquals("tide-1" to 1, saved.chapterId to saved.page)
        assertTrue(saved.textOffset > 0 && saved.progress > 1f / 8 && saved.progress < 2f / 8)

        // Back returns to the detail it was opened from; leaving stores the place.
        back()
        wait(hasText("继续阅读"))
        assertEquals(saved, LocalStore(compose.activity).position("tide"))
        back()
        wait(hasText("读至第 2 章", substring = true))
        compose.onNodeWithText("继续阅读").performClick()
        settle { page() == 2 to pages2 }
        compose.onNodeWithText("2 / 8 章").assertExists()
        back()
        wait(hasText("我的书架"))
    }

    @Test fun aFailedChapterShowsReloadAndRetryingLoadsIt() {
        val vm = ViewModelProvider(compose.activity)[ReaderViewModel::class.java]
        openFound("雾港灯塔", "沈见秋")
        wait(hasText("加入书架"))
        settle { vm.chapters.size == 3 && !vm.loading }
        // The site goes away after the detail and the chapter list came: the chapter can't load.
        site.stop()
        compose.onNodeWithText("开始阅读").performClick()
        wait(hasText("重新加载"))
        compose.onNodeWithText("返回书架").assertExists()
        site.start()
        compose.onNodeWithText("重新加载").performClick()
        wait(hasText("1 / 3 章"))
        // An online book offers 换源 among the controls; it opens the source sheet.
        tap(0.5f)
        compose.onNodeWithText("换源").performClick()
        wait(hasText("换个来源继续读"))
    }

    @Test fun aDetailNamingAnotherWorkOffersSourcesThereOnly() {
        val vm = ViewModelProvider(compose.activity)[ReaderViewModel::class.java]
        site.swaps = mapOf("m103" to "m102")
        openFound("灯下行舟", "顾北辰")
        wait(hasText("换个来源继续读"))
        compose.onNodeWithText("书籍详情").assertExists()
        // The sheet's dismissal, then an offline book in the reader asks for no source.
        compose.runOnUiThread { vm.closeSources() }
        back()
        compose.onNodeWithText("书架").performClick()
        wait(hasText("我的书架"))
        val shelfRow = hasText("长街听潮") and hasClickAction()
        compose.onNode(hasScrollAction()).performScrollToNode(shelfRow)
        compose.onNode(shelfRow).performClick()
        wait(hasText("开始阅读") and isEnabled())
        compose.onNodeWithText("开始阅读").performClick()
        wait(hasText("1 / 8 章"))
        compose.onNodeWithText("换个来源继续读").assertDoesNotExist()
    }
}
