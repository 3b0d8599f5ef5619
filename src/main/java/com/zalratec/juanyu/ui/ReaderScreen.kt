/*
 * Shows the reading screen. On entry, two DisposableEffects hide the system bars and start
 * flushing the position on pause, and each returns a cleanup object. A paper-colored Box then
 * shows either the error panel or PagedReadingPane, a spinner while loading, and, after a tap on
 * the page, top and bottom control bars. The settings, source-choice and access sheets are
 * composed after the Box so they draw above it. The controls and settingsOpen flags are the only
 * local state; everything else is read from vm.
 */
package com.zalratec.juanyu.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalratec.juanyu.ReaderViewModel

/** 阅读页：正文、加载与出错状态；点中间呼出返回、设置与换源。 */
@Composable
fun ReaderScreen(vm: ReaderViewModel, onBack: () -> Unit, onShelf: () -> Unit) {
    // Plain remember, so both flags start false again whenever this composition is created anew.
    var controls by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    // The system bars stay hidden while reading and come back, with the reader left, on leaving.
    val view = LocalView.current
    DisposableEffect(view) {
        // The effect is keyed on view, so it runs again and hides the bars for a new view. With
        // the swipe behavior, a swipe shows the bars only briefly, and they hide again on their
        // own.
        val controller = WindowCompat.getInsetsController((view.context as Activity).window, view)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // The returned object is the effect's dispose result, so its cleanup runs when the screen
        // leaves the composition or the view changes.
        ReaderScreenDisposable(vm, controller)
    }
    // The position is written when the app goes to the background and when the reader is left.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on lifecycleOwner registers the observer again with a new owner. The owner and
    // observer are passed to the returned cleanup object so it can act on that same pair.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) vm.flushPosition()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ReaderContentDisposable(vm, lifecycleOwner, observer)
    }
    // Both tables are indexed by the same theme key, so the text ink always matches the paper it
    // is drawn on.
    val paper = PaperColors[vm.settings.theme]
    val ink = PaperInk[vm.settings.theme]
    Box(Modifier.fillMaxSize().background(paper)) {
        val content = vm.content
        val error = vm.error
        // Order matters: an error takes precedence over content that is already loaded. When both
        // are null, neither branch draws anything and only the spinner below shows.
        when {
            error != null -> Column(
                Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = ink)
                Row(Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = onShelf, content = ComposableSingletonsReaderScreen.backToShelfLabel)
                    // ReaderRetryReference(vm) is itself the click handler, bound to this view
                    // model.
                    Button(onClick = ReaderRetryReference(vm), content = ComposableSingletonsReaderScreen.reloadLabel)
                }
            }
            // A tap passed up from the pane toggles the control bars.
            content != null -> PagedReadingPane(vm, content) { controls = !controls }
        }
        // Also shown before the first chapter arrives; during a chapter switch it sits over the old one.
        if (vm.loading || (content == null && error == null)) CircularProgressIndicator(Modifier.align(Alignment.Center))
        // While the error panel is showing, the bars stay hidden even if controls is true, since
        // the panel has its own buttons.
        if (controls && error == null) {
            Surface(Modifier.fillMaxWidth().align(Alignment.TopCenter), color = MaterialTheme.colorScheme.surface) {
                Row(Modifier.padding(top = 24.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
                    // Nulls are dropped before joining, so with only a book title the row shows
                    // that title with no separator.
                    Text(
                        listOfNotNull(vm.detail?.title, content?.chapter?.title).joinToString("  ·  "),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            Surface(Modifier.fillMaxWidth().align(Alignment.BottomCenter), color = MaterialTheme.colorScheme.surface) {
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    TextButton(onClick = { settingsOpen = true }) {
                        Icon(Icons.Outlined.Tune, null, Modifier.padding(end = 6.dp))
                        Text("阅读设置")
                    }
                    // The source-change button is composed only while vm.canChangeSource is true;
                    // the settings button is always present.
                    if (vm.canChangeSource) TextButton(onClick = { vm.chooseSource() }) {
                        Icon(Icons.Outlined.SwapHoriz, null, Modifier.padding(end = 6.dp))
                        Text("换源")
                    }
                }
            }
        }
    }
    // The sheet receives the current settings and vm::updateSettings, and its dismiss lambda
    // clears settingsOpen.
    if (settingsOpen) ReaderSettingsSheet(vm.settings, vm::updateSettings) { settingsOpen = false }
    // Both show themselves only while the view model asks for them.
    SourceChoiceSheet(vm)
    ContentAccessDialog(vm)
}
