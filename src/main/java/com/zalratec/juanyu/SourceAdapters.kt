/*
 * Wraps each candidate in a TimedBookSource, adding IDENTITY_PREFLIGHT when health requires proof
 * for its id.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.source.SourceConfig

/** 将一组排序候选源转为带搜索边界的适配器。 */
internal class SourceAdapters(
    private val candidates: List<SourceConfig>,
    private val model: ReaderViewModel,
) {
    fun build(): List<TimedBookSource> = candidates.map {
        val source = if (model.health.requiresProof(it.id)) {
            it.copy(warnings = it.warnings + "IDENTITY_PREFLIGHT")
        } else {
            it
        }
        // The tagged copy builds the adapter, but TimedBookSource gets the untagged config for
        // health recording.
        TimedBookSource(model.repository.adapter(source), it, model)
    }
}
