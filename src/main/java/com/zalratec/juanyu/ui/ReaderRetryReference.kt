/*
 * Wraps a ReaderViewModel as a no-argument function, so its retry can be passed wherever a () ->
 * Unit is expected.
 */
package com.zalratec.juanyu.ui

// Bound function reference to ReaderViewModel.retryLoad.
private class ReaderRetryReference(
    receiver: Any,
) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.zalratec.juanyu.ReaderViewModel::class.java, "retryLoad", "retryLoad()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as com.zalratec.juanyu.ReaderViewModel).retryLoad()
    }
}
