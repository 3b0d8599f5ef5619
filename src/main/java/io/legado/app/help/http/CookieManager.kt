/*
 * Joins two cookie strings with "; ", dropping any part that is null or blank.
 */
package io.legado.app.help.http

object CookieManager {
    const val cookieJarHeader = "X-NovelNext-CookieJar"
    /**
     * For example, "a=1" and " " give "a=1", while two nulls give null.
     */
    fun mergeCookies(existing: String?, added: String?): String? = listOfNotNull(existing, added).filter { it.isNotBlank() }.joinToString("; ").ifEmpty { null }
}
