// Stand-in for io.legado.app.help.http.StrResponse of the Legado engine: a fetched page as text,
// with the URL it finally came from.
package io.legado.app.help.http

data class StrResponse(val url: String, val body: String)
