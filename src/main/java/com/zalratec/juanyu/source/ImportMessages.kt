/*
 * Turns import errors and results into Chinese messages for the user. failure() sorts download
 * errors by HTTP status or exception type and hands parse and encoding errors to detail().
 * detail() passes through an exception message only when it contains a CJK character, cut to 240
 * characters; otherwise it uses a fixed message for that exception type. summary() builds the
 * final report from the counts and at most eight failure lines.
 */
package com.zalratec.juanyu.source

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.CharacterCodingException

import javax.net.ssl.SSLException

import org.json.JSONException

object ImportMessages {
    // Messages containing CJK characters are assumed to be user-facing and are passed through.
    fun detail(error: Throwable): String = when (error) {
        is JSONException -> "JSON 字段或规则格式不正确"
        is CharacterCodingException -> "文件不是有效 UTF-8，请转换编码后重试"
        is IllegalArgumentException -> error.message?.takeIf { text -> text.any { it.code in 0x4e00..0x9fff } }?.take(240) ?: "地址、编码或规则格式不受支持"
        is IllegalStateException -> error.message?.takeIf { text -> text.any { it.code in 0x4e00..0x9fff } }?.take(240) ?: "书源字段或规则格式不正确"
        else -> "书源格式不正确"
    }

    /**
     * Branch order matters: SocketTimeoutException, UnknownHostException, SSLException and
     * CharacterCodingException are all IOExceptions, so they must come before the IOException branch.
     */
    fun failure(error: Throwable): String = when (error) {
        is HttpResponseException -> when (error.statusCode) {
            401, 403 -> "链接拒绝访问（HTTP ${error.statusCode}），请确认该链接允许公开访问"
            404, 410 -> "链接不存在或已过期（HTTP ${error.statusCode}），请换用有效链接"
            else -> "下载失败（HTTP ${error.statusCode}），请稍后重试"
        }
        is SocketTimeoutException, is InterruptedIOException ->
            "下载超时，请检查网络后重试"
        is UnknownHostException -> when {
            // An unknown-host error whose cause is an IllegalArgumentException is reported as a
            // blocked local, private or reserved address, not as a name lookup failure.
            error.cause is IllegalArgumentException ->
                "链接解析到本机、内网或保留地址，已阻止访问"
            else -> "无法解析链接地址，请检查网络后重试"
        }
        is SSLException ->
            "HTTPS 安全连接失败，请检查网络或链接证书后重试"
        is CharacterCodingException -> detail(error)
        is IOException ->
            if (error.message?.contains("MiB") == true) error.message.orEmpty()
            else "下载或保存失败，请检查网络与存储后重试"
        else -> detail(error)
    }

    fun summary(report: ImportReport): String {
        val counts = report.counts
        // The prefix is empty when there are no failures, so an empty list adds nothing after the
        // fixed text.
        val failureSummary = report.failures.take(8).joinToString(
            prefix = if (report.failures.isEmpty()) "" else "\n\n",
            separator = "\n"
        )
        // This goes negative when there are fewer than eight failures; only a positive value
        // prints. For example, 11 failures list 8 lines and report 3 more.
        val moreCount = report.failures.size - 8
        return buildString {
            append("原生配置导入成功：${counts.added}\n")
            append("更新：${counts.updated}\n")
            append("重复跳过：${counts.duplicateSkipped}\n")
            append("失败：${counts.failed}\n\n")
            append("导入成功不代表源站可用；脚本需逐源授权，登录/WebView 条件另行提示。")
            // The unsupported count itself is never printed; it only controls whether this note
            // appears.
            if (counts.unsupportedSkipped > 0) {
                append("\n\n不支持的源不会启用；新源仅保留禁用诊断，已有源保持原配置。")
            }
            append(failureSummary)
            if (moreCount > 0) append("\n另有 $moreCount 项失败，详见诊断日志。")
        }
    }
}
