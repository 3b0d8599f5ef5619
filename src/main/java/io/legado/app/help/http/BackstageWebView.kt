/*
 * Holds WebView request parameters, but fetching a response always throws instead of loading a
 * page.
 */
package io.legado.app.help.http

class BackstageWebView(
    val url: String,
    val html: String? = null,
    val tag: String? = null,
    val javaScript: String? = null,
    val sourceRegex: String? = null,
    val headerMap: Map<String, String>? = null,
    val delayTime: Long = 0L
) {
    suspend fun getStrResponse(): StrResponse = error("需要 WebView/站点验证，当前版本未集成浏览器，不自动绕过")
}
