/*
 * Runs the 找书 search end to end through MainActivity against the local 墨丸 site. It waits for the
 * shelf, types 灯, checks which titles match, grants content access and waits for the rerun, opens
 * a detail, and goes back until the keyword shows under recent searches.
 */
package com.zalratec.juanyu

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 找书: a keyword search over the built-in 墨丸 source, served by its stand-in site. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchFlowTest {
    /**
     * Order 0 runs before the compose rule, so the network is redirected and the old Application
     * dropped before MainActivity is built.
     */
    @get:Rule(order = 0) val site = SiteRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @OptIn(ExperimentalTestApi::class)
    @Test fun searchShowsTheMatchingBooksKeepsTheQueryAndOpensADetail() {
        // 长街听潮 is a shelf title, so it appearing means the startup load has drawn the shelf before
        // any tab is clicked.
        compose.waitUntilAtLeastOneExists(hasText("长街听潮"), 15_000)
        compose.onNodeWithText("找书").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("灯")
        compose.onNodeWithContentDescription("搜索").performClick()
        // 雾港灯塔 and 灯下行舟 contain 灯 and must appear; 竹影听书 does not contain it and must stay out.
        compose.waitUntilAtLeastOneExists(hasText("雾港灯塔"), 20_000)
        compose.onNodeWithText("灯下行舟").assertExists()
        compose.onNodeWithText("竹影听书").assertDoesNotExist()
        // The content-access prompt shows over 找书; a grant reruns the search.
        val vm = compose.readyModel()
        // A rerun raises the token, which tells the fresh search apart from the batch already
        // shown.
        val token = vm.searchToken
        compose.runOnUiThread { vm.requestAccess() }
        compose.onNodeWithText("授权").performClick()
        // Done only when a newer search has no source pending and holds exactly the two matching
        // books.
        until(20) { vm.searchToken > token && (vm.searchState as? SearchState.Online)?.batch?.let { it.pending == 0 && it.books.size == 2 } == true }
        compose.onNodeWithText("雾港灯塔").performClick()
        compose.waitUntilAtLeastOneExists(hasText("沈见秋", substring = true), 20_000)
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("返回离线书房").performClick()
        // Recent searches show on the offline shelf's search page.
        compose.waitUntilAtLeastOneExists(hasText("最近搜索"), 5_000)
        compose.onNodeWithText("灯").assertExists()
    }
}
