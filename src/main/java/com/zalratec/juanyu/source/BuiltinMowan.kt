/*
 * Loads one bundled source whose bytes must hash to the pinned SHA value. trusted returns true
 * only after load has run, because canonical is null until then.
 */
package com.zalratec.juanyu.source

import java.security.MessageDigest

object BuiltinMowan {
    const val SHA = ""
    private var canonical: String? = null

    fun load(bytes: ByteArray): SourceConfig {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "".format(it) }
        check(digest == SHA) { "" }
        val source = IsolatedSource.parse(bytes.decodeToString())
        canonical = source.serialized()
        return source.copy(builtinTrust = SHA)
    }

    /**
     * Any copy whose serialized form differs from the loaded one loses trust.
     */
    fun trusted(config: SourceConfig) = config.builtinTrust == SHA &&
        config.baseUrl == "https://www.mowan.lol" && config.serialized() == canonical
}
