/*
 * Forwards debug text to a replaceable logger that discards everything by default.
 */
package io.legado.app.model

object Debug {
    var callback: Any? = null

    var logger: (String) -> Unit = {}

    fun log(tag: String, message: String, print: Boolean = true, state: Int = 0) {
        // Tagged messages pass only when print is true and state is 0.
        if (print && state == 0) {
            logger("$tag: $message")
        }
    }

    fun log(message: String) {
        logger(message)
    }
}
