/*
 * Groups books from several sources into works keyed by normalized title and author, and matches
 * chapters across versions by normalized title.
 */
package com.zalratec.juanyu.source

import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.Chapter
import java.text.Normalizer
import java.util.Locale

object Works {
    fun normalize(value: String): String {
        // NFKC folds full-width forms, then lowercasing and dropping all whitespace and middle
        // dots let spelling variants compare equal.
        return Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT).replace(Regex("[\\s·•]"), "").trim()
    }

    /** 标题|作者;作者为空或未知时退回书籍 id */
    fun key(book: Book): String {
        val author = BookIdentity.author(book.author)
        return if (author.isNotBlank() && author !in listOf("佚名", "未知", "未知作者"))
            normalize(book.title) + "|" + author else book.id
    }

    /** key -> 该作品在各源的版本(保持输入顺序) */
    fun aggregate(books: List<Book>): Map<String, List<Book>> =
        books.distinctBy { it.id }.groupBy { key(it) }

    /**
     * Null when no target, or more than one, has the same normalized title.
     */
    fun matchChapter(old: Chapter, targets: List<Chapter>): Int? =
        targets.singleOrNull { normalize(it.title) == normalize(old.title) }?.index
}
