/*
 * Tests the operations layer against a ConfigStandIn server loaded from
 * appops/standin-config.json. The first test calls Operations directly: sync, impressions counted
 * once per page visit, the click throttle, and a new revision that turns ads off. The other tests
 * launch MainActivity after swapping the app's operations client and image loader by reflection.
 * They then read the events the server received to check impressions, clicks and profile entry
 * actions. setUp opens the server and client before each test, and tearDown closes the scenario,
 * client and server in that order.
 */
package com.zalratec.juanyu.ops

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.ImageLoader
import coil.decode.DataSource
import coil.intercept.Interceptor
import coil.request.ImageResult
import coil.request.SuccessResult
import com.nornevio.sdk.openClient
import com.nornevio.sdk.refreshNow
import com.nornevio.sdk.serveRevision
import com.nornevio.sdk.standInOptions
import com.nornevio.standin.ConfigStandIn
import com.zalratec.juanyu.JuanyuApplication
import com.zalratec.juanyu.MainActivity
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import com.zalratec.juanyu.freshViewModelFactory
import com.zalratec.juanyu.until
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class OperationsAppTest {
    @get:Rule(order = 0)
    val factory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<JuanyuApplication>()
    private lateinit var server: ConfigStandIn
    private lateinit var ops: Operations
    /**
     * Stays null in the test that never launches; tearDown closes it only when set.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A thread-safe list, since the interceptor adds to it from image-loading coroutines.
     */
    private val images = CopyOnWriteArrayList<Any>()

    @Before
    fun setUp() {
        server = ConfigStandIn.start("appops/standin-config.json")
        ops = Operations(openClient(standInOptions(server)))
    }

    @After
    fun tearDown() {
        scenario?.close()
        ops.client.close()
        server.close()
    }

    /**
     * Starts MainActivity with the app's operations client (a Deferred the app fills once) set to
     * [ops], and its operations image loader answering every https image with a 3:1 bitmap and
     * noting it in [images].
     */
    private fun launch(): Activity {
        // Both fields must be replaced before the activity starts so its first use sees them; the
        // Deferred is already completed with ops.
        replace("operationsClient", CompletableDeferred<Operations?>(ops))
        replace("operationsImages", ImageLoader.Builder(app).components {
            add(object : Interceptor {
                // Every request is answered from memory with a blank 600×200 bitmap, and its data
                // is noted, so no image is fetched.
                override suspend fun intercept(chain: Interceptor.Chain): ImageResult = SuccessResult(
                    BitmapDrawable(app.resources, Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888)),
                    chain.request, DataSource.MEMORY).also { images += chain.request.data }
            })
        }.build())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        var activity: Activity? = null
        scenario!!.onActivity { activity = it }
        return activity!!
    }

    private fun replace(property: String, value: Any) =
        JuanyuApplication::class.java.getDeclaredField("$property\$delegate")
            .apply { isAccessible = true }.set(app, lazyOf(value))

    /** The [field] of each [type] event the stand-in received, once there are [count] of them. */
    private fun sent(type: String, field: String, count: Int = 0): List<String> {
        // Recomputed on each call from the server's full event log.
        val values = { server.events().filter { it["type"].asString == type }.map { it[field].asString } }
        // With count above 0, this polls and idles compose until at least count matching events
        // exist; with 0 it returns at once.
        if (count > 0) compose.waitUntil(15_000) { compose.waitForIdle(); values().size >= count }
        return values()
    }

    private fun shows(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks after the 600 ms click throttle has passed. */
    private fun tap(matcher: SemanticsMatcher) {
        // Advancing the clock one second puts every tap past the 600 ms throttle from the one
        // before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        compose.onNode(matcher).performClick()
        compose.waitForIdle()
    }

    private fun tab(name: String) = tap(hasText(name) and hasClickAction())

    /**
     * Drains the started activities and returns the newest; it throws if none was started.
     */
    private fun lastStarted(): Intent = generateSequence { shadowOf(app).nextStartedActivity }.last()

    @Test
    fun syncFillsContentAndImpressionsCountOncePerPageVisit() {
        // Before any sync, content equals an empty OperationContent.
        assertEquals(OperationContent(), ops.content)
        ops.sync()
        assertEquals(3L, ops.content.revision)
        assertEquals(listOf("discover-banner"), ops.content.banners.map { it.id })
        assertEquals(listOf("shelf-card"), ops.content.recommendations.map { it.id })
        assertEquals(6, ops.content.entries.size)
        val banner = ops.content.banners.single()
        // home:1 is the page shown, so the impression for home:0 is ignored and the second on
        // home:1 repeats the visit. Entering home:0 and then home:1 starts a new visit, so two
        // impressions are sent in total.
        ops.exposures.enter("home:1")
        ops.impression("home:0", banner) // not the page shown
        ops.impression("home:1", banner)
        ops.impression("home:1", banner) // same visit
        ops.exposures.enter("home:0")
        ops.exposures.enter("home:1")
        ops.impression("home:1", banner) // next visit
        // Waits until the client's analytics queue has been sent.
        until(10) { ops.client.analyticsPendingCount == 0 }
        assertEquals(listOf("discover-banner", "discover-banner"), sent("ad_impression", "placementId"))
        // Clicks within 600 ms of the last accepted one are ignored.
        assertTrue(ops.acceptClick(1_000))
        assertFalse(ops.acceptClick(1_599))
        assertTrue(ops.acceptClick(1_600))
        // Revision 4 switches ads off; after a refresh and sync, banners and recommendations are
        // empty while the six entries stay.
        server.serveRevision(4, "\"ads\": true" to "\"ads\": false")
        ops.client.refreshNow()
        ops.sync()
        assertEquals(4L, ops.content.revision)
        assertTrue(ops.content.banners.isEmpty() && ops.content.recommendations.isEmpty())
        assertEquals(6, ops.content.entries.size)
    }

    @Test
    fun shelfRecommendationAndDiscoverBannerShowRecordAndAct() {
        launch()
        assertEquals(listOf("shelf-card"), sent("ad_impression", "placementId", 1)) // 书架, the first tab
        compose.waitUntil(15_000) { "https://img.example.com/card.png" in images } // the card's thumbnail
        tab("找书")
        // The search page, with no query, shows the loaded banner.
        shows(hasContentDescription("春日书单")) // idle search shows the loaded banner
        sent("ad_impression", "placementId", 2)
        // The banner opens the profile page inside the app.
        tap(hasContentDescription("春日书单")) // open_internal "profile"
        shows(hasText("关于本应用"))
        tab("书架")
        // Returning to 书架 is a new visit, so shelf-card is recorded a second time.
        assertEquals(listOf("shelf-card", "discover-banner", "shelf-card"), sent("ad_impression", "placementId", 3))
        // 去看看 starts an activity for the card's link, and the clicks are recorded in the order
        // banner, then card.
        tap(hasText("去看看"))
        assertEquals("https://www.example.com/books", lastStarted().dataString)
        assertEquals(listOf("discover-banner", "shelf-card"), sent("ad_click", "placementId", 2))
    }

    @Test
    fun profileEntriesRunTheirActions() {
        val activity = launch()
        // Reads the text of the first item in the primary clip.
        val clip = { activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString() }
        tab("我的")
        shows(hasText("分享卷屿"))
        tap(hasText("分享卷屿"))
        assertEquals("卷屿 juanyu", clip())
        tap(hasText("读者群"))
        // The readers entry starts an intent for a fixed package, carrying the group number in its
        // data.
        val qq = lastStarted()
        assertEquals("com.tencent.mobileqq", qq.`package`)
        assertTrue(qq.dataString!!.contains("uin=123456789"))
        tap(hasText("公众号"))
        shows(hasText("关注公众号"))
        tap(hasText("复制信息"))
        assertEquals("juanyu", clip())
        tap(hasText("关闭"))
        tap(hasText("去书架"))
        shows(hasText("今日推荐"))
        tab("我的")
        tap(hasText("找本好书"))
        shows(hasText("找一本，慢慢读"))
        tab("我的")
        tap(hasText("关于本应用"))
        shows(hasText("开源许可与版权声明"))
        // Every entry tapped is sent as one ui_entry_click, in tap order.
        assertEquals(listOf("share", "readers", "wechat", "shelf", "find", "about"), sent("ui_entry_click", "entryId", 6))
    }
}
