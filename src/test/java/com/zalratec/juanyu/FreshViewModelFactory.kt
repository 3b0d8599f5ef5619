package com.zalratec.juanyu

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/**
 * Robolectric builds a new Application for every test, but AndroidViewModelFactory keeps the first
 * one in a static, so a later test's ReaderViewModel would read and write the first test's files and
 * preferences. This rule, ordered before the activity rule, drops that instance.
 */
fun freshViewModelFactory() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            base.evaluate()
        }
    }
}
