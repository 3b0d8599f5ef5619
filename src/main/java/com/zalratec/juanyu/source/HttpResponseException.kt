/*
 * Carries an HTTP status and content type; the message reads, for example, "HTTP 404".
 */
package com.zalratec.juanyu.source

import java.io.IOException

class HttpResponseException(
    val statusCode: Int,
    val responseContentType: String
) : IOException("HTTP $statusCode")
