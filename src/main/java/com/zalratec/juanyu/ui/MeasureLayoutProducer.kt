package com.zalratec.juanyu.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.unit.Density

import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.data.ReaderSettings
import com.zalratec.juanyu.reader.ReaderLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The first measurement skips the delay, so the initial page appears at once.
 */
internal suspend fun ProduceStateScope<ReaderLayout?>.produceMeasuredLayout(
    content: ChapterContent,
    settings: ReaderSettings,
    width: Int,
    height: Int,
    density: Density
) {
    // Pagination runs off the main thread. When a layout already exists, wait
    // briefly so rapid settings changes coalesce.
    if (value != null) delay(80)
    // A restart during the delay cancels this measurement before it begins.
    value = withContext(Dispatchers.Default) {
        measureChapterLayout(content, settings, width, height, density) }
}
