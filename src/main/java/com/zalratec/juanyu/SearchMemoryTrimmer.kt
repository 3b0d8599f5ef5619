/*
 * Delegates to the repository's search-memory trim and returns whatever that call returns.
 */
package com.zalratec.juanyu

class SearchMemoryTrimmer(
    private val model: ReaderViewModel,
) {
    suspend operator fun invoke() = model.repository.trimSearchMemory()
}
