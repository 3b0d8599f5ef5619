// Stand-in for io.legado.app.data.entities.Book of the Legado engine: the engine's working record
// of one book of one source.
package io.legado.app.data.entities

data class Book(
    var bookUrl: String = "",
    var tocUrl: String = "",
    var origin: String = "",
    var originName: String = "",
    var name: String = "",
    var author: String = "",
    var kind: String? = null,
    var coverUrl: String? = null,
    var intro: String? = null,
    var wordCount: String? = null,
    var type: Int = 0,
    var totalChapterNum: Int = 0,
    /** The detail page when a search already landed on it; not serialized. */
    @Transient var infoHtml: String? = null,
)
