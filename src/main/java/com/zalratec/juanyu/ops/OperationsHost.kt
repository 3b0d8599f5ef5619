/*
 * Wraps a page's content in the operations layer: it waits for the application's operations
 * client, marks the page as entered on every recomposition, and keeps the operations data synced.
 * Syncs are triggered by client changes, by resuming, by changes to the page or the active flag,
 * and by a timer set to the next boundary. Results reach descendants through composition locals,
 * and the page counts as active only while the activity is resumed.
 */
package com.zalratec.juanyu.ops

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.ImageLoader
import com.zalratec.juanyu.JuanyuApplication
import kotlinx.coroutines.delay

/**
 * The local has no default, so reading it outside this host's provider throws.
 */
val LocalOperationImages = staticCompositionLocalOf<ImageLoader> {
    error("运营图片仅用于运营页面")
}

@Composable
fun OperationsHost(
    activity: ComponentActivity,
    page: String,
    active: Boolean,
    onRoute: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    val juanyu = activity.application as JuanyuApplication
    val opsState = remember { mutableStateOf<Operations?>(null) }
    // Seeded from the current lifecycle state so the first composition is correct before the
    // observer fires.
    val resumed = remember { mutableStateOf(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    LaunchedEffect(juanyu) { opsState.value = juanyu.operationsClient.await() }
    SideEffect { opsState.value?.exposures?.enter(page) }
    val ops = opsState.value
    // Keyed on ops so the listener and observer register again once the client arrives, since it
    // is null at first.
    DisposableEffect(activity, ops) {
        val client = opsState.value?.client
        val listener = client?.addListener { opsState.value?.sync() }
        val observer = LifecycleEventObserver { _, event ->
            resumed.value = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            if (event == Lifecycle.Event.ON_RESUME) {
                opsState.value?.sync()
                client?.refresh()
            }
            if (event == Lifecycle.Event.ON_START) client?.recordAppActive()
        }
        // Adding the observer replays ON_START and ON_RESUME for an activity already started or
        // resumed, which records activity, refreshes and syncs once.
        activity.lifecycle.addObserver(observer)
        // An activity that is not resumed gets no replayed ON_RESUME, so it syncs once here
        // instead.
        if (!resumed.value) opsState.value?.sync()
        onDispose { activity.lifecycle.removeObserver(observer); listener?.close() }
    }
    // Syncs again whenever the page or the active flag changes while the page is active.
    LaunchedEffect(opsState.value, page, active) { if (active) opsState.value?.sync() }
    val snapshot = opsState.value?.snapshot
    // Re-sync once the next ad boundary or the data expiry (one week after the last refresh) passes.
    LaunchedEffect(opsState.value, snapshot, active, resumed.value) {
        val current = opsState.value ?: return@LaunchedEffect
        if (!active || !resumed.value) return@LaunchedEffect
        val now = System.currentTimeMillis()
        // CACHE_TTL is seven days. A missing or zero refresh time gives 0, which the next
        // line drops as past, so no expiry timer is set.
        val dataExpired = (snapshot?.lastSuccessfulRefreshMillis ?: 0L).takeIf { it > 0L }?.plus(JuanyuAppOps.CACHE_TTL) ?: 0L
        // For example, if the ad boundary is 30 s ahead and the expiry has passed, the delay is 30
        // s. If neither time is ahead, no timer is set.
        val boundary = listOf(current.client.nextAdBoundaryMillis(), dataExpired).filter { it > now }.minOrNull() ?: return@LaunchedEffect
        delay((boundary - now).coerceAtLeast(1L))
        // A new snapshot from this sync restarts the effect, which then schedules the next
        // boundary.
        current.sync()
    }
    CompositionLocalProvider(
        LocalOperations provides opsState.value,
        LocalOperationPage provides page,
        LocalOperationActive provides (active && resumed.value),
        LocalOperationImages provides juanyu.operationsImages,
    ) {
        OperationActions(onRoute, content)
    }
}
