/*
 * Parses exactly one source, enabled, with scripts disallowed and script use flagged from markers
 * in the raw text.
 */
package com.zalratec.juanyu.source

object IsolatedSource {
    /**
     * single() throws unless the import yields exactly one source.
     */
    fun parse(raw: String): SourceConfig = SourceImporter.parse(raw).sources.single().copy(
        enabled = true,
        requiresScript = raw.contains("{{") || raw.contains("<js>") || raw.contains("@js:"),
        scriptsAllowed = false
    )

    fun candidates(sources: List<SourceConfig>, selectedId: String): List<SourceConfig> =
        sources.filter { it.id == selectedId }.take(1)
}
