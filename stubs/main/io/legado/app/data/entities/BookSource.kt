// Stand-in for io.legado.app.data.entities.BookSource of the Legado engine: a Legado-format book
// source as Gson reads it from JSON, with the fields the app and the WebBook stand-in use.
package io.legado.app.data.entities

data class BookSource(
    val bookSourceName: String = "",
    val bookSourceUrl: String = "",
    val bookSourceGroup: String? = null,
    val bookSourceType: Int = 0,
    val enabled: Boolean = true,
    val enabledCookieJar: Boolean? = false,
    /** Request headers as a JSON object text. */
    val header: String? = null,
    val loginUrl: String? = null,
    val loginCheckJs: String? = null,
    val exploreUrl: String? = null,
    override val jsLib: String? = null,
    val searchUrl: String? = null,
    val ruleSearch: SearchRule? = null,
    val ruleBookInfo: BookInfoRule? = null,
    val ruleToc: TocRule? = null,
    val ruleContent: ContentRule? = null,
) : BaseSource

data class SearchRule(
    val bookList: String? = null,
    val name: String? = null,
    val author: String? = null,
    val kind: String? = null,
    val intro: String? = null,
    val wordCount: String? = null,
    val coverUrl: String? = null,
    val bookUrl: String? = null,
)

data class BookInfoRule(
    /** Narrows the page to the part the other rules read. */
    val init: String? = null,
    val name: String? = null,
    val author: String? = null,
    val kind: String? = null,
    val intro: String? = null,
    val wordCount: String? = null,
    val coverUrl: String? = null,
    val tocUrl: String? = null,
)

data class TocRule(
    val chapterList: String? = null,
    val chapterName: String? = null,
    val chapterUrl: String? = null,
    val nextTocUrl: String? = null,
)

data class ContentRule(
    val content: String? = null,
    val nextContentUrl: String? = null,
)
