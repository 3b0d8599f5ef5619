/*
 * Stores JSON objects as files named by key in one directory. Each write goes through a synced
 * temporary file and keeps the previous file as a .bak until the new file is in place. Reads fall
 * back to that backup when the main file is missing, oversized or unparsable.
 */
package com.zalratec.juanyu.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.text.Charsets

import org.json.JSONObject

/** Local-only durable atomic JSON records. */
class JsonDiskStore(internal val directory: File) {
    init {
        check(directory.isDirectory || directory.mkdirs()) { "无法创建本机存储" }
    }

    @Synchronized
    fun read(key: String): JSONObject? {
        val target = file(key)
        val backup = File(target.path + ".bak")
        if (!target.exists() && !backup.exists()) return null
        // Tries the main file first, then the backup. If neither gives a result, it throws instead
        // of returning null, so callers can tell a damaged record from one that is absent.
        return listOf(target, backup).firstNotNullOfOrNull { candidate ->
            if (!candidate.exists() || candidate.length() > MAX_RECORD_BYTES) return@firstNotNullOfOrNull null
            runCatching { JSONObject(candidate.readText()) }.getOrNull()
        } ?: throw IOException("本机记录损坏：$key；未清除原文件")
    }

    @Synchronized
    fun write(key: String, value: JSONObject) {
        val target = file(key)
        val temporary = File(target.path + ".tmp")
        val backup = File(target.path + ".bak")
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_RECORD_BYTES) { "本机记录超过 16 MiB，原记录未覆盖" }
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        if (target.exists()) {
            check(!backup.exists() || backup.delete()) { "无法更新备份" }
            // The old record is moved to .bak so that a failed rename below can put it back.
            check(target.renameTo(backup)) { "无法备份本机记录" }
        }
        if (!temporary.renameTo(target)) {
            if (backup.exists()) backup.renameTo(target)
            error("无法保存本机记录")
        }
        backup.delete()
    }

    private fun file(key: String): File {
        require(Regex("[a-zA-Z0-9_-]+").matches(key))
        return File(directory, "$key.json")
    }

    private companion object { const val MAX_RECORD_BYTES = 16 * 1024 * 1024 }
}
