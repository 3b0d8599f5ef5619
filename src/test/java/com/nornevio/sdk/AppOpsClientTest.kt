/*
 * Robolectric tests of AppOpsClient against a local ConfigStandIn server that serves a JSON config
 * at revision 3. setUp starts the server and opens a client that has already fetched from it, and
 * tearDown closes both. Tests change the served document with serveRevision, force fetches with
 * refreshNow, and simulate days passing with passDays, which rewrites the stored frequency
 * records. The tests then check the client's config, slots, claims, update status, feature
 * switches and analytics queue against each served revision.
 */
package com.nornevio.sdk

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.nornevio.sdk.AppOpsClient.AnalyticsResult
import com.nornevio.sdk.AppOpsClient.Failure
import com.nornevio.sdk.AppOpsClient.Result
import com.nornevio.sdk.AppOpsClient.Source
import com.nornevio.sdk.AppOpsUpdateCheck.Status
import com.nornevio.standin.ConfigStandIn
import com.zalratec.juanyu.ops.JuanyuAppOps
import com.zalratec.juanyu.until
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * The same resource ConfigStandIn.start loads, held as text so serveRevision can edit copies of
 * it. The !! fails at class load if the resource is missing.
 */
internal val BASE: String =
    ConfigStandIn::class.java.classLoader!!.getResource("appops/standin-config.json")!!.readText()

/** The app's own options (JuanyuAppOps) pointed at the stand-in on this machine. */
internal fun standInOptions(server: ConfigStandIn, ttl: Long = JuanyuAppOps.CACHE_TTL): AppOpsOptions =
    AppOpsOptions.Builder(server.appKey(), server.baseUrl()).allowLocalDebugHttp(true)
        .refreshIntervalMillis(60_000L).cacheTtlMillis(ttl).allowControl("profile.feedback")
        .apply { JuanyuAppOps.routes.forEach { allowRoute(it) } }.build()

/**
 * FLAG_DEBUGGABLE is set before initialize. The helper then polls with until(10) until the
 * snapshot reports the expected source: REMOTE after a fetch, or CACHE when it starts from the
 * saved copy.
 */
internal fun openClient(options: AppOpsOptions, source: Source = Source.REMOTE): AppOpsClient {
    val app = ApplicationProvider.getApplicationContext<Application>()
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    return AppOpsClient.initialize(app, options).also { until(10) { it.snapshot.source == source } }
}

/** Refreshes once the throttle allows it (the elapsed clock is moved on) and returns the result. */
internal fun AppOpsClient.refreshNow(immediate: Boolean = true): Result {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
    var result: Result? = null
    until(10) { refresh(immediate) { result = it } } // refused while another refresh is queued
    // The result arrives through the refresh callback, so this waits until the callback has stored
    // it.
    until(10) { result != null }
    return result!!
}

/** Serves the stand-in document at [revision] with [edits], each of which must apply. */
internal fun ConfigStandIn.serveRevision(revision: Int, vararg edits: Pair<String, String>) {
    // The revision is swapped by exact text; for example serveRevision(4) turns "revision": 3,
    // into "revision": 4,.
    var text = BASE.replace("\"revision\": 3,", "\"revision\": $revision,")
    for ((old, new) in edits) {
        // Edits apply in order to the text already edited. check throws with the missing text as
        // its message, so an edit that no longer matches fails the test instead of serving the
        // document unchanged.
        check(old in text) { old }
        text = text.replace(old, new)
    }
    serveText(text)
}

@RunWith(RobolectricTestRunner::class)
class AppOpsClientTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: ConfigStandIn
    private lateinit var options: AppOpsOptions
    private lateinit var client: AppOpsClient

    @Before
    fun setUp() {
        // Each test starts with a fresh server and a client whose snapshot is already REMOTE at
        // revision 3.
        server = ConfigStandIn.start("appops/standin-config.json")
        options = standInOptions(server)
        client = openClient(options)
    }

    @After
    fun tearDown() {
        // The client is closed before the server it talks to.
        client.close()
        server.close()
    }

    /** Moves every stored frequency record [days] days back, as if those days had passed. */
    private fun passDays(days: Long) {
        // This is the preferences file the client stores its cache and frequency records in, named
        // by cacheName from the endpoint and package; mode 0 is MODE_PRIVATE.
        val prefs = app.getSharedPreferences(AppOpsClient.cacheName(options.endpoint(true), app.packageName), 0)
        val edit = prefs.edit()
        for ((key, value) in prefs.all) {
            // The key prefix before the first colon selects which colon-separated fields hold day
            // numbers; records of other kinds are left untouched.
            val dayFields = when (key.substringBefore(':')) {
                "popup" -> 0..2 // shownDay:nextDay:suppressedDay:permanent
                "announcement" -> 2..3 // shownRevision:readRevision:shownDay:suppressedDay:permanent
                else -> continue
            }
            val fields = (value as String).split(':').toMutableList()
            // For days = 1, day fields 20 and 22 become 19 and 21.
            for (i in dayFields) fields[i] = (fields[i].toLong() - days).toString()
            edit.putString(key, fields.joinToString(":"))
        }
        // commit writes synchronously, so the client's next read sees the shifted days.
        edit.commit()
    }

    @Test
    fun initializeFetchesCachesAndReloadsConfig() {
        assertEquals(3L, client.config.revision)
        client.close()
        server.serveRevision(4)
        // The next start reads the saved copy; a normal refresh leaves a fresh copy alone.
        client = openClient(options, Source.CACHE)
        // While the saved copy is still fresh, a non-immediate refresh is THROTTLED, so revision 4
        // from the server is not fetched yet.
        assertEquals(Result.THROTTLED, client.refreshNow(immediate = false))
        assertEquals(3L, client.config.revision)
        // An immediate refresh fetches revision 4. The reopened client then reads 4 from the
        // cache, which shows the fetched copy was saved.
        assertEquals(Result.SUCCESS, client.refreshNow())
        assertEquals(Source.REMOTE, client.snapshot.source)
        client.close()
        client = openClient(options, Source.CACHE)
        assertEquals(4L, client.config.revision)
    }

    @Test
    fun configExpiresAfterItsTtlUntilFetchedAgain() {
        client.close()
        // A 1 s TTL, opened without openClient, so no wait for the first fetch; refreshNow
        // performs that fetch.
        client = AppOpsClient.initialize(app, standInOptions(server, ttl = 1_000L))
        assertEquals(Result.SUCCESS, client.refreshNow())
        val told = mutableListOf<AppOpsClient.Snapshot>()
        client.addListener { told += it }
        // Real time passes for the TTL, and idling the main looper lets the expiry timer fire.
        // After expiry the config is null, the source is DEFAULTS and the slots are empty until
        // the next fetch.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the expiry timer is on the main looper
        assertTrue(told.last().isCacheExpired)
        assertNull(client.config)
        assertEquals(Source.DEFAULTS, client.snapshot.source)
        assertTrue(client.primaryBanners.isEmpty())
        assertEquals(Result.SUCCESS, client.refreshNow())
        assertEquals(3L, client.config.revision)
    }

    @Test
    fun refusedDocumentsKeepTheCurrentConfig() {
        // Each entry serves a bad document and names the failure it must cause: revision 2 is
        // below 3; revision 3 with a changed banner title conflicts; schemaVersion 2 is unknown; a
        // different package id fails the identity check; 600,000 extra bytes are too large.
        val refused = listOf(
            Failure.REVISION_ROLLBACK to { server.serveRevision(2) },
            Failure.REVISION_CONFLICT to { server.serveRevision(3, "春日书单" to "夏日书单") },
            Failure.SCHEMA to { server.serveRevision(4, "\"schemaVersion\": 1" to "\"schemaVersion\": 2") },
            Failure.APP_IDENTITY to { server.serveRevision(4, "com.zalratec.juanyu" to "com.example.other") },
            Failure.RESPONSE_TOO_LARGE to { server.serveText(BASE + " ".repeat(600_000)) },
        )
        for ((failure, serve) in refused) {
            serve()
            // The failure name is the assertion message, so a mismatch reports which document was
            // accepted.
            assertEquals(failure.name, Result.INVALID_CONFIG, client.refreshNow())
            assertEquals(failure, client.snapshot.lastFailure)
            assertEquals("春日书单", client.primaryBanners.single().title)
        }
        // The same revision laid out differently is the same document, not a conflict.
        server.serveText(BASE.replace("\n", "\n  "))
        assertEquals(Result.SUCCESS, client.refreshNow())
        assertEquals(Failure.NONE, client.snapshot.lastFailure)
    }

    @Test
    fun slotsListActiveContentWithinWindowsAndFrequency() {
        assertEquals(listOf("discover-banner"), client.primaryBanners.map { it.id })
        assertEquals(listOf("shelf-card"), client.primaryRecommendations.map { it.id })
        // The card starting in 2098 is not active yet; its start is the next ad boundary.
        assertNull(client.getActiveAd("appops.primary_recommendation", "later-card"))
        assertEquals(ConfigParser.utcMillis("2098-01-01T00:00:00Z")!!, client.nextAdBoundaryMillis())
        // Ordered by "order"; the entry routed outside the allowed routes is dropped.
        assertEquals(listOf("about", "readers", "share", "wechat", "shelf", "find"), client.pageEntries.map { it.id })
        // One page entry was dropped for its route, and the slot counts it as a rejected action.
        assertEquals(1, client.config.getSlot("appops.page_entries").rejectedActionCount)
        // Without a frequency the primary banner is unlimited; with intervalDays it is claimed.
        val banner = client.primaryBanners.single()
        assertTrue(client.recordAdImpression(banner) && client.recordAdImpression(banner))
        // Adds a two-day interval to the banner by inserting it after the priority field at
        // revision 4.
        server.serveRevision(4, "\"priority\": 10," to "\"priority\": 10, \"frequency\": {\"intervalDays\": 2},")
        assertEquals(Result.SUCCESS, client.refreshNow())
        val limited = client.primaryBanners.single()
        // The first impression claims the banner; it then leaves the slot, and a second impression
        // is refused.
        assertTrue(client.recordAdImpression(limited))
        assertTrue(client.primaryBanners.isEmpty())
        assertFalse(client.recordAdImpression(limited))
        // One day later it is still hidden; only after the second day is it listed again.
        passDays(1)
        assertTrue(client.primaryBanners.isEmpty())
        passDays(1)
        assertEquals(listOf(limited.id), client.primaryBanners.map { it.id })
    }

    @Test
    fun claimPopupKeepsItsIntervalAndSuppression() {
        // The popup can be claimed once. Afterwards claimPopup returns null and getAds lists no
        // popup for the slot.
        val popup = client.claimPopup("appops.launch")!!
        assertEquals("launch-popup", popup.id)
        assertNull(client.claimPopup("appops.launch"))
        assertTrue(client.getAds("appops.launch", AppOpsAd.Type.POPUP).isEmpty())
        passDays(1)
        // After one day it would be claimable again, but suppressing it for today blocks it until
        // the next day. Permanent suppression still blocks it three days later.
        client.suppressPopupToday(popup)
        assertNull(client.claimPopup("appops.launch"))
        passDays(1)
        assertNotNull(client.claimPopup("appops.launch"))
        client.suppressPopupPermanently(popup)
        passDays(3)
        assertNull(client.claimPopup("appops.launch"))
    }

    @Test
    fun announcementsClaimReadShowAndSuppress() {
        assertTrue(client.canShowAnnouncementDialog())
        val first = client.claimAnnouncementDialog()!!
        assertEquals("welcome", first.id)
        assertNull(client.claimAnnouncementDialog()) // once per revision
        assertTrue(client.markAnnouncementRead(first))
        assertTrue(client.isAnnouncementRead(first))
        // Bumps the announcement to content revision 2 and switches it to daily, so the copy read
        // earlier belongs to the old revision.
        server.serveRevision(4, "\"contentRevision\": 1" to "\"contentRevision\": 2", "once_per_revision" to "daily")
        assertEquals(Result.SUCCESS, client.refreshNow())
        assertFalse(client.markAnnouncementRead(first)) // the stale copy is refused
        val second = client.getActiveAnnouncement("welcome")!!
        assertFalse(client.isAnnouncementRead(second))
        assertTrue(client.getAnnouncements(null, null).isEmpty()) // daily, and shown today
        passDays(1)
        assertEquals(listOf(second), client.getAnnouncements(AppOpsAnnouncement.Type.GENERAL, null))
        client.suppressAnnouncementToday(second)
        assertTrue(client.getAnnouncements(null, null).isEmpty())
        passDays(1)
        // markAnnouncementShown succeeds once per day; the repeat on the same day returns false.
        assertTrue(client.markAnnouncementShown(second))
        assertFalse(client.markAnnouncementShown(second))
        passDays(1)
        client.suppressAnnouncementPermanently(second)
        passDays(1)
        assertTrue(client.getAnnouncements(null, null).isEmpty())
    }

    @Test
    fun checkUpdateAndSkipNormalUpdate() {
        // Installed version 1 against an offered version 3. Skipping works only for the exact
        // version offered, and a skipped offer reports SKIPPED.
        assertEquals(1L, client.installedVersionCode)
        assertEquals(Status.UPDATE_AVAILABLE, client.checkUpdate().status)
        assertFalse(client.skipNormalUpdate(2)) // not the version offered
        assertTrue(client.skipNormalUpdate(3))
        assertEquals(Status.SKIPPED, client.checkUpdate().status)
        // A minimum supported version of 2 is above the installed 1, so the status becomes
        // BELOW_MIN_SUPPORTED and skipping version 4 is refused.
        server.serveRevision(4, "\"latestVersionCode\": 3" to "\"latestVersionCode\": 4",
            "\"minSupportedVersionCode\": 1" to "\"minSupportedVersionCode\": 2")
        assertEquals(Result.SUCCESS, client.refreshNow())
        assertEquals(Status.BELOW_MIN_SUPPORTED, client.checkUpdate().status)
        assertFalse(client.skipNormalUpdate(4))
    }

    @Test
    fun featuresAndControlsFollowTheConfig() {
        // The base document enables every feature and shows the feedback control as not visible.
        // profile.help was never passed to allowControl, so it is null.
        assertTrue(AppOpsConfig.Feature.values().all { client.isFeatureEnabled(it) })
        assertFalse(client.getControl("profile.feedback").isVisible(true))
        assertNull(client.getControl("profile.help")) // never allowed by the app
        // Turning off ads empties the banner slot and stops popups, while updates stay enabled.
        server.serveRevision(4, "\"ads\": true" to "\"ads\": false")
        assertEquals(Result.SUCCESS, client.refreshNow())
        assertFalse(client.isFeatureEnabled(AppOpsConfig.Feature.ADS))
        assertTrue(client.primaryBanners.isEmpty())
        assertNull(client.claimPopup("appops.launch"))
        assertTrue(client.isFeatureEnabled(AppOpsConfig.Feature.UPDATES))
        server.serveRevision(5, "\"enabled\": true}," to "\"enabled\": false},") // the app switch
        assertEquals(Result.SUCCESS, client.refreshNow())
        // With the app switch off, updates are disabled, the allowed control disappears and page
        // entries are empty.
        assertFalse(client.isFeatureEnabled(AppOpsConfig.Feature.UPDATES))
        assertEquals(Status.UPDATE_DISABLED, client.checkUpdate().status)
        assertNull(client.getControl("profile.feedback"))
        assertTrue(client.pageEntries.isEmpty())
    }

    @Test
    fun analyticsQueuedFlushedAndRetriedAfter5xx() {
        // The server refuses the first event upload, so the four recorded events stay queued with
        // RETRY_LATER.
        server.failEvents(1)
        val banner = client.primaryBanners.single()
        assertTrue(client.recordAdImpression(banner))
        assertTrue(client.recordAdClick(banner))
        assertTrue(client.recordPageEntryClick(client.pageEntries.first()))
        assertTrue(client.recordAppActive())
        until(10) { client.analyticsResult == AnalyticsResult.RETRY_LATER && client.analyticsPendingCount == 4 }
        assertTrue(server.events().isEmpty())
        // The retry waits 15 s on the elapsed clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        // Once 15 s have passed, the flush sends all four events in recording order. Each event
        // carries its type, its placement or entry id and the config revision 3.
        assertTrue(client.flushAnalytics())
        until(10) { client.analyticsPendingCount == 0 }
        assertEquals(AnalyticsResult.SENT, client.analyticsResult)
        val sent = server.events()
        assertEquals(listOf("ad_impression", "ad_click", "ui_entry_click", "app_active"), sent.map { it["type"].asString })
        assertEquals(listOf("discover-banner", "discover-banner"), sent.take(2).map { it["placementId"].asString })
        assertEquals(3L, sent[0]["revision"].asLong)
        assertEquals("about", sent[2]["entryId"].asString)
    }
}
