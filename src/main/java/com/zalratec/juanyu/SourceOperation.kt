/*
 * Runs its stored suspend lambda on execute, returning the string.
 */
package com.zalratec.juanyu

/** 在协程作用域中执行单个数据源操作。 */
internal class SourceOperation(private val operation: suspend () -> String) {
    suspend fun execute(): String = operation()
}
