/*
 * Loads the given chapter's content from the model's repository, passing the stored id along with
 * it.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.data.Chapter
import com.zalratec.juanyu.data.ChapterContent

class ChapterPrefetcher(
    private val model: ReaderViewModel,
    private val id: String,
    private val next: Chapter,
) {
    suspend operator fun invoke(): ChapterContent = model.repository.content(id, next)
}
