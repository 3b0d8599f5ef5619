/*
 * Cleanup for a reader content effect: on dispose it saves the reading position, then stops the
 * lifecycle observer from receiving further events.
 */
package com.zalratec.juanyu.ui

class ReaderContentDisposable(
    private val viewModel: com.zalratec.juanyu.ReaderViewModel,
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        viewModel.flushPosition()
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
