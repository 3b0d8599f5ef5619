/*
 * Carries a fetched page's URL, body text, HTTP status and content type.
 */
package com.zalratec.juanyu.source

data class WebResponse(val url: String, val text: String, val statusCode: Int = 200, val contentType: String = "")
