/*
 * Wraps calls without any limiting: withLimit just runs the block and returns its result.
 */
package io.legado.app.help

import io.legado.app.data.entities.BaseSource

class ConcurrentRateLimiter(source: BaseSource) {
    suspend inline fun <T> withLimit(block: () -> T): T = block()
}
