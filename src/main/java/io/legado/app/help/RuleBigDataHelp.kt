/*
 * Reads and writes per-book string values in NativeRuntime.storage, keyed by the current source,
 * the book and the variable key.
 */
package io.legado.app.help

import io.legado.app.compat.NativeRuntime

/** 规则级大数据缓存：按书源 + 书键隔离。 */
object RuleBigDataHelp {
    fun putBookVariable(book: String, key: String, value: String?) {
        // For example, source key s, book b and key k give the storage key s|book|b|k.
        NativeRuntime.storage.put("${NativeRuntime.sourceKey()}|book|$book|$key", value)
    }

    fun getBookVariable(book: String, key: String): String? =
        NativeRuntime.storage.get("${NativeRuntime.sourceKey()}|book|$book|$key")
}
