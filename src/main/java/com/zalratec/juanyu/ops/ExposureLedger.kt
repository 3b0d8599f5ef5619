package com.zalratec.juanyu.ops

internal class ExposureLedger {
    private var page: String? = null
    private val seen = mutableSetOf<String>()

    /**
     * Moving to a different page forgets all reports; re-entering the current page keeps them.
     */
    fun enter(key: String) {
        if (page == key) return
        page = key
        seen.clear()
    }

    // Reports an identity at most once while pageKey is the current page; only successful reports are remembered.
    fun once(
        pageKey: String,
        identity: String,
        report: () -> Boolean
    ): Boolean {
        if (pageKey != page || identity in seen) return false
        if (!report()) return false
        seen += identity
        return true
    }
}
