package com.zalratec.juanyu.ui

import com.zalratec.juanyu.ReaderViewModel

/** Clears the source-management operation message after the user has seen it. */
internal class DismissSourceMessageAction(
    private val vm: ReaderViewModel,
) : () -> Unit {
    /**
     * Delegates to the view model and holds no state of its own.
     */
    override fun invoke() {
        vm.dismissSourceMessage()
    }
}
