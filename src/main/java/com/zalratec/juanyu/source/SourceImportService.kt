/*
 * Imports book sources from pasted text, which goes straight to the registry, or from an HTTPS
 * link. A link is checked by the public network policy, downloaded into a temporary registry file,
 * streamed through SourceImporter.parse and handed to registry.importParsed.
 */
package com.zalratec.juanyu.source

import java.io.FileInputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class SourceImportService(
    private val registry: SourceRegistry,
    private val transport: SafeHttpTransport,
) {
    suspend fun import(input: String, linkOnly: Boolean = false): ImportReport = withContext(Dispatchers.IO) {
        val clean = input.trim().removePrefix("\uFEFF").trim()
        val hasScheme = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(clean)
        if (!linkOnly && !hasScheme) return@withContext registry.import(clean)
        val url = clean.toHttpUrlOrNull() ?: throw IllegalArgumentException("链接格式不正确，请粘贴完整 HTTPS 地址")
        require(url.isHttps) { "书源链接导入仅支持 HTTPS" }
        PublicNetworkPolicy.validateUrl(url)
        val temp = registry.temporaryImport()
        // The finally block deletes the temporary file whether the download or the parse succeeds
        // or throws.
        try {
            transport.downloadSources(url.toString(), temp)
            InputStreamReader(FileInputStream(temp), Charsets.UTF_8).use { reader ->
                registry.importParsed(SourceImporter.parse(reader))
            }
        } finally { temp.delete() }
    }
}
