/*
 * Checks that a candidate book is the same work as the expected one. It fetches the candidate's
 * detail, compares titles and authors through BookIdentity, and then requires a non-empty chapter
 * list.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.source.BookIdentity

/** 验证候选书籍：标题和作者一致，且目录非空。 */
internal class AlternativeValidator(
    private val model: ReaderViewModel,
    private val candidate: Book,
    private val expected: Book,
) {
    suspend fun validate() {
        val detail = model.repository.detail(candidate.id)
        // check throws IllegalStateException on a mismatch, so chapters are fetched only for a
        // matching candidate.
        check(BookIdentity.same(expected.title, detail.title) && BookIdentity.author(expected.author) == BookIdentity.author(detail.author)) { "候选不是同一作品" }
        // require throws IllegalArgumentException when the candidate has no chapters.
        require(model.repository.chapters(candidate.id).isNotEmpty())
    }
}
