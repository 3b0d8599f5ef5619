/*
 * Cleanup for the reader screen effect: when the effect ends, the view model is told the reader
 * was left, and the system bars are shown again.
 */
package com.zalratec.juanyu.ui

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class ReaderScreenDisposable(
    private val viewModel: com.zalratec.juanyu.ReaderViewModel,
    private val controller: WindowInsetsControllerCompat
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        viewModel.leaveReader()
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
