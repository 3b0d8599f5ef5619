/*
 * Result of an import: the parsed sources, failure messages, outcome counts and a total.
 */
package com.zalratec.juanyu.source

data class ImportReport(
    val sources: List<SourceConfig>,
    val failures: List<String>,
    val counts: ImportCounts = ImportCounts(),
    val total: Int = 0
)
