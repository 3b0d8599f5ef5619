/*
 * Returns the same processor for any book, and it has no title replacement rules.
 */
package io.legado.app.help.book

import io.legado.app.data.entities.Book

object ContentProcessor {
    fun get(book: Book) = this
    val titleReplaceRules: List<Any> get() = emptyList()
}
