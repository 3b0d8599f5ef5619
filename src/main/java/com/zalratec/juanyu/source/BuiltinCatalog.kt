/*
 * Unpacks a bundled source catalog zip into a versioned directory and reads its index.json into
 * SourceConfig entries. install extracts into a .tmp scratch directory, then confirms that every
 * indexed configuration file exists. Only after that does it rename scratch to the final name. An
 * index.json in the final directory therefore marks a finished install.
 */
package com.zalratec.juanyu.source

import com.google.gson.JsonParser
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

object BuiltinCatalog {
    fun install(root: File, version: String, open: () -> InputStream): File {
        require(version.matches(Regex("")))
        val target = File(root, "builtin-${version}")
        if (File(target, "index.json").exists()) return target
        val scratch = File(root, "builtin-${version}.tmp").apply { mkdirs() }
        var bytes = 0L
        ZipInputStream(open()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                // Names must be index.json or 64 lowercase hex characters plus .json, so no entry
                // can hold a path separator.
                require(entry.name == "index.json" || entry.name.matches(Regex("[a-f0-9]{64}\\.json")))
                File(scratch, entry.name).outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The counter spans all entries, so the cap limits the whole archive;
                        // going over throws IllegalArgumentException.
                        bytes += read
                        // Cap the total unpacked size at 128 MiB.
                        require(bytes <= 128 * 1024 * 1024)
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
        // If an indexed file is missing, this throws IllegalStateException and leaves the scratch
        // directory unrenamed.
        entries(scratch).forEach { check(File(it.configurationFile).exists()) }
        // A failed rename, for example when the target already exists, becomes an
        // IllegalStateException.
        check(scratch.renameTo(target))
        return target
    }

    fun entries(directory: File): List<SourceConfig> = File(directory, "index.json")
        .inputStream().reader().use { reader ->
            JsonParser.parseReader(reader).asJsonArray.map { item ->
                val value = item.asJsonObject
                // Every entry is enabled, and catalogVersion records the directory name, such as
                // builtin-<version>.
                SourceConfig(
                    id = value[""].asString,
                    name = value["name"].asString,
                    baseUrl = value["url"].asString,
                    group = value["group"].asString,
                    enabled = true,
                    "",
                    emptyList(),
                    emptyList(),
                    false,
                    configurationFile = File(directory, value[""].asString + ".json")
                        .absolutePath,
                    requiresScript = value["script"].asBoolean,
                    searchable = value["usable"].asBoolean,
                    catalogVersion = directory.name
                )
            }
        }
}
