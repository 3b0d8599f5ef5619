package com.zalratec.juanyu

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zalratec.juanyu.servers.MowanSite
import com.zalratec.juanyu.source.SafeHttpTransport
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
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

/** The activity's view model, once its startup load has finished. */
fun AndroidComposeTestRule<*, MainActivity>.readyModel(): ReaderViewModel =
    ViewModelProvider(activity)[ReaderViewModel::class.java].also { vm -> until { vm.ready } }

/**
 * Before the activity starts: the 墨丸 stand-in site runs and the app's network goes to it, and the
 * stale Application is dropped as by [freshViewModelFactory].
 */
class SiteRule(val site: MowanSite = MowanSite()) : ExternalResource() {
    override fun before() {
        dropStaleApplication()
        readerOnMowan(ApplicationProvider.getApplicationContext(), site)
    }
    override fun after() = site.stop()
}

/**
 * Robolectric builds a new Application for every test, but AndroidViewModelFactory keeps the first
 * one in a static, so a later test's ReaderViewModel would read and write the first test's files and
 * preferences. This rule, ordered before the activity rule, drops that instance.
 */
fun freshViewModelFactory() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            dropStaleApplication()
            base.evaluate()
        }
    }
}

private fun dropStaleApplication() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/** Starts the 墨丸 stand-in and hands its transport to the app, which keeps its network in a lazy field. */
internal fun readerOnMowan(app: JuanyuApplication, site: MowanSite) {
    site.start()
    JuanyuApplication::class.java.getDeclaredField("network\$delegate").apply { isAccessible = true }.set(app, lazyOf<SafeHttpTransport>(site.transport()))
}
