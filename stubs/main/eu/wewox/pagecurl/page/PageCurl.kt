/*
 * Stand-in for the pagecurl library's PageCurl composable (eu.wewox.pagecurl, not served by any
 * registry here): a plain pager that shows the current page on the back-page colour, hands every tap
 * to config.onCustomTap and turns one page on a horizontal swipe. No curl is drawn.
 */
package eu.wewox.pagecurl.page

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import eu.wewox.pagecurl.config.PageCurlConfig
import kotlinx.coroutines.launch

@Composable
fun PageCurl(
    count: Int,
    modifier: Modifier = Modifier,
    state: PageCurlState,
    config: PageCurlConfig,
    content: @Composable (Int) -> Unit,
) {
    SideEffect { state.max = count }
    val scope = rememberCoroutineScope()
    Box(
        modifier
            .background(config.backPageColor)
            .pointerInput(config) { detectTapGestures { point -> config.onCustomTap(size, point) } }
            .pointerInput(state, config) {
                var dragged = 0f
                detectHorizontalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = {
                        // A swipe of a tenth of the width turns the page, if that direction is on.
                        val limit = size.width / 10f
                        when {
                            dragged < -limit && config.dragForwardEnabled -> scope.launch { state.next() }
                            dragged > limit && config.dragBackwardEnabled -> scope.launch { state.prev() }
                        }
                    },
                ) { _, amount -> dragged += amount }
            },
    ) {
        if (state.current in 0 until count) content(state.current)
    }
}
