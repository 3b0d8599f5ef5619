/*
 * Wraps a ReaderViewModel as a no-argument function, so its retry can be passed wherever a () ->
 * Unit is expected.
 */
package com.zalratec.juanyu.ui

// Bound function reference to ReaderViewModel.retryLoad.
internal class ReaderRetryReference(
    private val receiver: com.zalratec.juanyu.ReaderViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.retryLoad()
    }
}
