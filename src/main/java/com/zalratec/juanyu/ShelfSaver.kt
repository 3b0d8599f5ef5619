/*
 * Saves the held book through the model's repository whenever save is called.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.data.Book

/** 将书籍保存到仓库。 */
internal class ShelfSaver(private val model: ReaderViewModel, private val book: Book) {
    fun save() {
        model.repository.saveBook(book)
    }
}
