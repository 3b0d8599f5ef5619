/*
 * Stand-in for the pagecurl library's config (eu.wewox.pagecurl, io.github.oleksandrbalan:pagecurl,
 * which no registry here serves). Holds only the settings the reader sets; the stand-in pager draws
 * no curl, so shadowAlpha is kept but not drawn.
 */
package eu.wewox.pagecurl.config

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize

class PageCurlConfig(
    backPageColor: Color,
    /** Gets every tap with the pager's size and the tap point. */
    val onCustomTap: (IntSize, Offset) -> Boolean,
) {
    var backPageColor by mutableStateOf(backPageColor)
    var shadowAlpha by mutableStateOf(0.2f)
    /** Whether a swipe to the left turns forward, and one to the right turns back. */
    var dragForwardEnabled by mutableStateOf(true)
    var dragBackwardEnabled by mutableStateOf(true)
}

/** Created once per composition; later changes go through the config's setters. */
@Composable
fun rememberPageCurlConfig(
    backPageColor: Color = Color.White,
    onCustomTap: (IntSize, Offset) -> Boolean = { _, _ -> false },
): PageCurlConfig = remember { PageCurlConfig(backPageColor, onCustomTap) }
