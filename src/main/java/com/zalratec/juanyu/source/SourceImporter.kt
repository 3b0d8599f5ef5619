/*
 * Parses Legado book source JSON, given as a single object or an array, into SourceConfig entries
 * and an ImportReport. The String overload first screens the text for size, links, HTML and its
 * leading character. It then delegates to the Reader overload, which streams array elements one at
 * a time, so a bad entry is recorded as a failure and the rest still load. parseOne checks each
 * object against BookSource and collects warnings.
 */
package com.zalratec.juanyu.source

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import io.legado.app.data.entities.BookSource
import io.legado.app.utils.GSON
import java.io.Reader
import java.io.StringReader
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object SourceImporter {
    const val MAX_BYTES = 32 * 1024 * 1024
    const val MAX_SOURCES = 5_000

    fun parse(text: String): ImportReport {
        // Size is measured in UTF-8 bytes of the untrimmed text, so a BOM and surrounding
        // whitespace count toward the limit.
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "合集超过 32 MiB，请拆分导入" }
        val clean = text.trim().removePrefix("\uFEFF").trim()
        require(!clean.startsWith("http://", true) && !clean.startsWith("https://", true)) {
            "这是网络链接，请使用从链接导入"
        }
        require(!clean.startsWith('<')) { "返回的是 HTML 网页或错误页，不是书源 JSON" }
        require(clean.startsWith('[') || clean.startsWith('{')) { "内容不是书源 JSON 对象或数组" }
        return parse(StringReader(clean))
    }

    fun parse(input: Reader): ImportReport {
        val accepted = mutableListOf<SourceConfig>()
        val failures = mutableListOf<String>()
        var total = 0
        JsonReader(input).use { reader ->
            reader.setNestingLimit(128)
            val isArray = reader.peek() == JsonToken.BEGIN_ARRAY
            if (isArray) reader.beginArray() else require(reader.peek() == JsonToken.BEGIN_OBJECT) { "JSON 不是书源对象或数组" }
            // For a lone object the body runs once and breaks at the bottom. For an empty array it
            // never runs and total stays 0.
            while (!isArray || reader.hasNext()) {
                total += 1
                // Going over the count throws out of the whole parse, unlike the per-entry errors
                // below, which are caught.
                require(total <= MAX_SOURCES) { "合集超过 5000 项，请拆分导入" }
                val element: JsonElement = JsonParser.parseReader(reader)
                // Failures carry the 1-based position, so the third array element is reported as
                // item 3.
                runCatching {
                    accepted += parseOne(element)
                }.onFailure { failures += "第 $total 项：${ImportMessages.detail(it)}" }
                if (!isArray || !reader.hasNext()) break
            }
            if (isArray) reader.endArray()
            // Any content after the top-level value, such as a second object, rejects the whole
            // document.
            require(reader.peek() == JsonToken.END_DOCUMENT) { "JSON 结束后仍有额外内容" }
        }
        return ImportReport(accepted, failures, ImportCounts(accepted.size, failed = failures.size), total)
    }

    private fun parseOne(element: JsonElement): SourceConfig {
        require(element.isJsonObject) { "条目不是书源对象" }
        val probe = element.asJsonObject
        require(probe.has("bookSourceName") && probe.has("bookSourceUrl")) {
            "不是 Legado 书源对象；不猜测 API 包装字段"
        }
        val raw = element.toString()
        // The limit applies to Gson's compact re-serialization of the element, not to its original
        // text.
        require(raw.toByteArray(Charsets.UTF_8).size <= 1024 * 1024) { "单个书源超过 1 MiB" }
        val legadoSource = GSON.fromJson(element, BookSource::class.java)
        require(legadoSource.bookSourceName.isNotBlank() && legadoSource.bookSourceName.length <= 512) {
            "缺少或无效的书源名称"
        }
        require(legadoSource.bookSourceUrl.isNotBlank() && legadoSource.bookSourceUrl.length <= 4096) {
            "缺少或过长的书源标识"
        }
        val identity = legadoSource.bookSourceUrl.trim()
        val canonical = identity.toHttpUrlOrNull()?.toString()?.trimEnd('/') ?: identity
        val warnings = mutableListOf("Legado 原生引擎已导入，尚未验证源站可用性；脚本默认未授权")
        if (legadoSource.searchUrl.isNullOrBlank()) warnings += "缺少搜索 URL，不能执行小说搜索"
        if (legadoSource.loginUrl.isNullOrBlank()) {
            if (!legadoSource.loginCheckJs.isNullOrBlank()) warnings += "含登录/验证规则，尚未接入交互式登录"
        } else {
            warnings += "含登录/验证规则，尚未接入交互式登录"
        }
        // The match is case-insensitive over the whole serialized JSON, keys and values alike.
        if (raw.contains("webView", true) || raw.contains("webJs", true)) {
            warnings += "可能需要 WebView；此版本未接入浏览器执行"
        }
        if (legadoSource.bookSourceType != 0) warnings += "非文本小说类型；当前 UI 只提供小说阅读"
        return SourceConfig(
            stableKey(canonical),
            legadoSource.bookSourceName,
            identity,
            legadoSource.bookSourceGroup.orEmpty(),
            legadoSource.enabled,
            raw,
            emptyList(),
            warnings,
        )
    }
}
