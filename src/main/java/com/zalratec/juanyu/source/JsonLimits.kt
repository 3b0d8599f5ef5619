/*
 * Rejects JSON text longer than 32 Mi characters, or nested more than 128 levels deep, by throwing
 * IllegalArgumentException. It is a single pass that counts brackets outside string literals. It
 * does not check full syntax.
 */
package com.zalratec.juanyu.source

object JsonLimits {
    fun check(text: String) {
        require(text.length <= 32 * 1024 * 1024) { "JSON 超过 32 MiB" }
        var depth = 0
        var quoted = false
        var escaped = false
        text.forEach { char ->
            if (quoted) {
                // A backslash marks the next character as escaped, so an escaped quote does not
                // end the string.
                if (escaped) escaped = false
                else when (char) {
                    '\\' -> escaped = true
                    '"' -> quoted = false
                }
            } else when (char) {
                '"' -> quoted = true
                '[', '{' -> {
                    depth += 1
                    // The depth is checked only when it grows. Unbalanced closers just lower it,
                    // and that can go below zero.
                    require(depth <= 128) { "JSON 嵌套过深" }
                }
                ']', '}' -> depth -= 1
            }
        }
    }
}
