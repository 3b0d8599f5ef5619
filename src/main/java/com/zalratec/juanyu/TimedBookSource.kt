/*
 * Caps search at 9000 ms and records each outcome to the health tracker under the config id. All
 * other BookSource members forward to the delegate.
 */
package com.zalratec.juanyu

import android.util.Log

import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.BookSource
import com.zalratec.juanyu.source.SourceConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** 数据源适配器：为搜索加超时，并按 source id 记录搜索质量。 */
internal class TimedBookSource(
    private val delegate: BookSource,
    private val config: SourceConfig,
    private val model: ReaderViewModel,
) : BookSource by delegate {
    override suspend fun search(keyword: String): List<Book> {
        val started = System.currentTimeMillis()
        return try {
            // A successful search records its elapsed time with a null failure type.
            withTimeout(9000) { delegate.search(keyword) }.also {
                model.health.record(config.id, System.currentTimeMillis() - started, null)
            }
        } catch (error: Exception) {
            // TimeoutCancellationException is a CancellationException, so it is tested separately
            // to still count as a failure.
            if (error !is CancellationException || error is TimeoutCancellationException) {
                // 超时和其他错误计入源健康；被取消的流程不惩罚源。
                Log.w("NovelNextSearch", "source ${config.id}: ${model.health.failureType(error)}", error)
                model.health.record(config.id, System.currentTimeMillis() - started, model.health.failureType(error))
            }
            // Every error is rethrown, so callers still see timeouts and cancellations.
            throw error
        }
    }
}
