/*
 * Enables scripts in the registry for each of the model's access candidates.
 */
package com.zalratec.juanyu

class AccessGranter(
    private val model: ReaderViewModel,
) {
    suspend operator fun invoke() {
        model.accessCandidates.forEach { model.registry.allowScripts(it.id, true) }
    }
}
