/*
 * A callable object for slots typed (Int, Int) -> Unit; each call passes offset and pageGuess,
 * together with the stored view model, book, content and layout, to savePagePosition.
 */
package com.zalratec.juanyu.ui

import com.zalratec.juanyu.ReaderViewModel
import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.ChapterContent
import com.zalratec.juanyu.reader.ReaderLayout

/**
 * Same forwarding as CurlPaneSaveCallback, with its own book, content and layout.
 */
internal class ScrollPaneSaveCallback(
    private val vm: ReaderViewModel,
    private val book: Book,
    private val content: ChapterContent,
    private val layout: ReaderLayout
) : (Int, Int) -> Unit {
    override fun invoke(offset: Int, pageGuess: Int) { savePagePosition(vm, book, content, layout, offset, pageGuess) }
}
