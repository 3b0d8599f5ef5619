package com.zalratec.juanyu.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import eu.wewox.pagecurl.page.PageCurlState

// Taps on the left part of the page go back, elsewhere forward.
internal suspend fun handleCurlTap(point: Offset, size: IntSize, state: PageCurlState) {
    // The boundary is 32% of the width: on a 1000 px page, x < 320 goes back.
    if (point.x < size.width * 0.32f) state.prev()
    else state.next()
}
