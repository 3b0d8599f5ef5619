/*
 * Keeps the configs whose baseUrl is in pool, in their order, one per baseUrl.
 */
package com.zalratec.juanyu.source

object CurrentSourcePool {
    fun select(all: List<SourceConfig>, pool: List<SourceConfig>) =
        all.filter { candidate -> pool.any { it.baseUrl == candidate.baseUrl } }
            .distinctBy { it.baseUrl }
}
