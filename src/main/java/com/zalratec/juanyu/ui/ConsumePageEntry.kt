/*
 * Forwards straight to the view model's consumePageEntry, with no other work.
 */
package com.zalratec.juanyu.ui

import com.zalratec.juanyu.ReaderViewModel

internal fun consumeEntry(vm: ReaderViewModel) {
    vm.consumePageEntry()
}
