package com.zalratec.juanyu

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zalratec.juanyu.servers.MowanSite
import com.zalratec.juanyu.source.SafeHttpTransport
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (the view model's work hops between IO and main). */
fun until(seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/**
 * Before the activity starts: the 墨丸 stand-in site runs and the app's network goes to it, and the
 * factory singleton that would hand an earlier test's Application to the new view model is dropped.
 */
class SiteRule(val site: MowanSite = MowanSite()) : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        readerOnMowan(ApplicationProvider.getApplicationContext(), site)
    }
    override fun after() = site.stop()
}

/** Starts the 墨丸 stand-in and hands its transport to the app, which keeps its network in a lazy field. */
internal fun readerOnMowan(app: JuanyuApplication, site: MowanSite) {
    site.start()
    JuanyuApplication::class.java.getDeclaredField("network\$delegate").apply { isAccessible = true }.set(app, lazyOf<SafeHttpTransport>(site.transport()))
}
