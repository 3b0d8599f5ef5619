/*
 * Stores the new book's id under the original's work key, then writes all selections to disk.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.source.Works

class SourceChoiceSaver(
    private val model: ReaderViewModel,
    private val original: Book,
    private val next: Book,
) {
    suspend operator fun invoke() {
        model.selections.put(Works.key(original), next.id)
        model.disk.write("source_choices", model.selections)
    }
}
