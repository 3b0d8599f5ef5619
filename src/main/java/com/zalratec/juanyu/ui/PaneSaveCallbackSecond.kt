package com.zalratec.juanyu.ui

import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.reader.ReaderLayout

/**
 * Same forwarding as PaneSaveCallbackFirst, with its own book, content and layout.
 */
internal class PaneSaveCallbackSecond(
    private val vm: ReaderViewModel,
    private val book: Book,
    private val content: ChapterContent,
    private val layout: ReaderLayout
) : (Int, Int) -> kotlin.Unit {
    override fun invoke(p1: Int, p2: Int) { savePagePosition(vm, book, content, layout, p1, p2) }
}
