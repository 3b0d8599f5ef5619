/*
 * Composition locals supplying the Operations instance, a page-active flag and a page name.
 */
package com.zalratec.juanyu.ops

import androidx.compose.runtime.staticCompositionLocalOf

val LocalOperations = staticCompositionLocalOf<Operations?> { null }

val LocalOperationActive = staticCompositionLocalOf { false }

val LocalOperationPage = staticCompositionLocalOf { "" }
