package com.zalratec.juanyu.ui

import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.reader.ReaderLayout

/**
 * Bound to one chapter's layout; p1 and p2 go unchanged to savePagePosition.
 */
internal class PaneSaveCallbackFirst(
    private val vm: ReaderViewModel,
    private val book: Book,
    private val content: ChapterContent,
    private val layout: ReaderLayout
) : (Int, Int) -> kotlin.Unit {
    override fun invoke(p1: Int, p2: Int) { savePagePosition(vm, book, content, layout, p1, p2) }
}
