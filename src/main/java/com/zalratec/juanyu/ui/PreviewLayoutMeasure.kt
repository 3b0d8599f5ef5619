/*
 * Paginates next into the same pixel width and height as an already measured layout, using the
 * given density and font scale, with the text colour taken from PaperInk's entry for the settings'
 * theme.
 */
package com.zalratec.juanyu.ui

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density

import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.data.ReaderSettings
import com.zalratec.juanyu.reader.ReaderLayout
import com.zalratec.juanyu.reader.ReaderPagination

internal fun measureForPreview(
    next: ChapterContent,
    settings: ReaderSettings,
    layout: ReaderLayout,
    density: Density
): ReaderLayout =
    ReaderPagination.measure(
        content = next,
        settings = settings,
        width = layout.width,
        height = layout.height,
        density = density.density,
        fontScale = density.fontScale,
        ink = PaperInk[settings.theme].toArgb()
    )
