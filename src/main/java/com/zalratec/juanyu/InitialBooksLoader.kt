/*
 * Asks the model's repository for its initial list of books.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.data.Book

class InitialBooksLoader(
    private val model: ReaderViewModel,
) {
    suspend operator fun invoke(): List<Book> = model.repository.initialBooks()
}
