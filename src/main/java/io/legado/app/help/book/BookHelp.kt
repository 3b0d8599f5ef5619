/*
 * Cleans book names and authors with the app's regexes; saving chapter content always throws.
 */
package io.legado.app.help.book

import io.legado.app.constant.AppPattern
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource

object BookHelp {
    /**
     * Regex matches are removed first, then only the leading and trailing whitespace is trimmed.
     */
    fun formatBookName(value: String): String = AppPattern.nameRegex.replace(value, "").trim()
    fun formatBookAuthor(value: String): String = AppPattern.authorRegex.replace(value, "").trim()

    fun saveContent(source: BookSource, book: Book, chapter: BookChapter, text: String) {
        // error() throws IllegalStateException, so callers must store the chapter text elsewhere.
        error("请使用 NovelNext 缓存；不写入上游 App 目录")
    }
}
