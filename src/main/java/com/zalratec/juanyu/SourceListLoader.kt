/*
 * Returns the source configurations listed by the model's registry.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.source.SourceConfig

class SourceListLoader(
    private val model: ReaderViewModel,
) {
    suspend operator fun invoke(): List<SourceConfig> = model.registry.list()
}
