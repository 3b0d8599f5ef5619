/*
 * An IOException that carries the HTTP status, the request URL and the response text; its message
 * is "HTTP <code>".
 */
package io.legado.app.help.http

import java.io.IOException

class NativeHttpException(val statusCode: Int, val requestUrl: String, val responseText: String = "") : IOException("HTTP $statusCode")
