/*
 * Holds the user agent, thread count and word-counting flag as fixed compile-time constants.
 */
package io.legado.app.help.config

object AppConfig {
    const val userAgent: String = "NovelNext/0.3.0"
    const val threadCount: Int = 3
    const val tocCountWords: Boolean = false
}
