package com.zalratec.juanyu.ui

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density

import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.data.ReaderSettings
import com.zalratec.juanyu.reader.ReaderLayout
import com.zalratec.juanyu.reader.ReaderPagination

/**
 * Paginates content into width by height pixels using density and fontScale; the text colour is
 * PaperInk's entry for settings.theme.
 */
internal fun measureChapterLayout(
    content: ChapterContent,
    settings: ReaderSettings,
    width: Int,
    height: Int,
    density: Density
): ReaderLayout =
    ReaderPagination.measure(
        content = content,
        settings = settings,
        width = width,
        height = height,
        density = density.density,
        fontScale = density.fontScale,
        ink = PaperInk[settings.theme].toArgb()
    )
