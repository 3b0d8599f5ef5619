/*
 * Stores one book source as its JSON text plus summary fields, and converts that text on demand
 * into an org.json object or a Gson-built BookSource; both paths go through serialized, so an
 * empty rawJson means configurationFile is read again on every call.
 */
package com.zalratec.juanyu.source

import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.legado.app.data.entities.BookSource
import io.legado.app.utils.GSON
import java.io.File
import org.json.JSONObject

/** 书源条目，运行前以原始 JSON 形态保存。 */
data class SourceConfig(
    val id: String,
    val name: String,
    val baseUrl: String,
    val group: String,
    val enabled: Boolean,
    val rawJson: String,
    val problems: List<String>,
    val warnings: List<String>,
    val scriptsAllowed: Boolean = false,
    val configurationFile: String = "",
    val requiresScript: Boolean = false,
    val searchable: Boolean = true,
    val catalogVersion: String = "",
    val builtinTrust: String = ""
) {
    /** 没有问题即视为兼容。 */
    val compatible: Boolean get() = problems.isEmpty()

    /** 优先使用内联 JSON，为空时读取配置文件。 */
    fun serialized(): String = rawJson.takeIf { it.isNotEmpty() } ?: File(configurationFile).readText()

    /**
     * A fresh object is parsed on each call.
     */
    fun json(): JSONObject = JSONObject(serialized())

    fun native(): BookSource {
        val json: String? = serialized()
        return runCatching {
            if (json == null) throw JsonSyntaxException("解析字符串为空")
            // runCatching followed by getOrThrow passes Gson's parse errors to the caller
            // unchanged.
            GSON.fromJson<BookSource>(json, object : TypeToken<BookSource>() {}.type) as BookSource
        }.getOrThrow()
    }
}
