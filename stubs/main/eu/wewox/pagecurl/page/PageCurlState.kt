/*
 * Stand-in for the pagecurl library's PageCurlState (eu.wewox.pagecurl, not served by any registry
 * here): the index of the shown page, moved one page at a time or snapped, with no curl animation.
 */
package eu.wewox.pagecurl.page

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos

class PageCurlState(initialCurrent: Int = 0) {
    var current by mutableIntStateOf(initialCurrent)
        private set

    /** True from the start of a turn until the frame that shows the new page. */
    var isAnimating by mutableStateOf(false)
        private set

    /** The page count, set by PageCurl. */
    internal var max by mutableIntStateOf(Int.MAX_VALUE)

    suspend fun snapTo(value: Int) {
        current = value.coerceIn(0, (max - 1).coerceAtLeast(0))
    }

    suspend fun next() = turn(current + 1)

    suspend fun prev() = turn(current - 1)

    // A turn past either end does nothing.
    private suspend fun turn(target: Int) {
        if (target !in 0 until max) return
        isAnimating = true
        try {
            current = target
            withFrameNanos { }
        } finally {
            isAnimating = false
        }
    }
}
