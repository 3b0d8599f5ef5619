/*
 * Picks at most five untried search sources, ranked by the health tracker and then grouped by
 * warning.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.source.SourceConfig

/** 筛选可搜索且未尝试过的书源，按健康度和警告排序，取前五个。 */
internal class CandidateSelector(
    private val model: ReaderViewModel,
) {
    /**
     * run makes rank a call on model.health.
     */
    fun select(): List<SourceConfig> = model.health.run {
        rank(model.searchSources().filter {
            // A source that needs a script passes only when scripts are allowed.
            it.enabled && it.searchable && (!it.requiresScript || it.scriptsAllowed) &&
                it.id !in model.attempted
        }).sortedBy {
            // sortedBy is stable, so health rank holds within each group: RECENT_CONTENT_PROOF
            // first, IDENTITY_PREFLIGHT last.
            when {
                "RECENT_CONTENT_PROOF" in it.warnings -> 0
                "IDENTITY_PREFLIGHT" in it.warnings -> 2
                else -> 1
            }
        }.take(5)
    }
}
