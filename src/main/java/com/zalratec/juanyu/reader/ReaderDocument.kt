/*
 * Joins a chapter's title and paragraphs into one text ending in a closing marker, keeps each
 * paragraph's start offset, and maps reading positions to offsets and offsets back to paragraph
 * indexes.
 */
package com.zalratec.juanyu.reader

import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.data.ReadingPosition

data class ReaderDocument(
    val text: String,
    val starts: List<Int>,
    val headingEnd: Int
) {
    /**
     * A non-negative textOffset wins. Otherwise paragraph is 1-based: a number past the end gives
     * the text length, and 0 or less gives 0.
     */
    fun anchor(position: ReadingPosition): Int = if (position.textOffset >= 0) {
        position.textOffset.coerceIn(0, text.length)
    } else if (position.paragraph > 0) {
        val index = position.paragraph - 1
        if (index in starts.indices) starts[index] else text.length
    } else {
        0
    }

    fun paragraphAt(offset: Int): Int = starts.indexOfLast { it <= offset }.coerceAtLeast(0)

    companion object {
        fun from(content: ChapterContent): ReaderDocument {
            val builder = StringBuilder()
            builder.appendLine(content.chapter.title)
            val headingEnd = builder.length
            val starts = content.paragraphs.map { paragraph ->
                builder.length.also { builder.appendLine(paragraph) }
            }
            builder.append("— 本章完 —")
            return ReaderDocument(builder.toString(), starts, headingEnd)
        }
    }
}
