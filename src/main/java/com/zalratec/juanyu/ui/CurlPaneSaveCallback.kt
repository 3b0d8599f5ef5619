package com.zalratec.juanyu.ui

import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.reader.ReaderLayout

/**
 * Bound to one chapter's layout; offset and pageGuess go unchanged to savePagePosition.
 */
internal class CurlPaneSaveCallback(
    private val vm: ReaderViewModel,
    private val book: Book,
    private val content: ChapterContent,
    private val layout: ReaderLayout
) : (Int, Int) -> Unit {
    override fun invoke(offset: Int, pageGuess: Int) { savePagePosition(vm, book, content, layout, offset, pageGuess) }
}
