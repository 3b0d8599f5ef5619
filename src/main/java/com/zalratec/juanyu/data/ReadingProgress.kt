/*
 * Progress is (chapter + paragraph/totalItems)/totalChapters, clamped to 0..1; for example, (2 +
 * 5/10)/4 = 0.625.
 */
package com.zalratec.juanyu.data

fun readingProgress(chapter: Int, paragraph: Int, totalChapters: Int, totalItems: Int): Float =
    if (totalChapters <= 0 || totalItems <= 0) 0f
    else ((chapter + paragraph.coerceAtLeast(0).toFloat() / totalItems) / totalChapters).coerceIn(0f, 1f)
