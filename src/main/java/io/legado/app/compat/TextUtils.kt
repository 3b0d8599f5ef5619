/*
 * Offers a null-tolerant emptiness check and a join that renders null elements as "null".
 */
package io.legado.app.compat

object TextUtils {
    fun isEmpty(value: CharSequence?): Boolean = value == null || value.isEmpty()

    fun join(delimiter: CharSequence, values: Iterable<Any?>): String {
        return values.joinToString(separator = delimiter.toString())
    }
}
