/*
 * Tallies of one import run's outcomes, each defaulting to zero.
 */
package com.zalratec.juanyu.source

data class ImportCounts(
    val added: Int = 0,
    val updated: Int = 0,
    val duplicateSkipped: Int = 0,
    val unsupportedSkipped: Int = 0,
    val failed: Int = 0
)
