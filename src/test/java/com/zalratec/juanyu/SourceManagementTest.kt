/*
 * Covers book-source management. The first test walks the 书源管理 screen through paste, script
 * permission, deletion and two refused files. The other tests drive SourceRegistry and
 * SourceImportService directly over temporary folders: duplicate and update counts, card actions
 * kept on disk, and link imports served by MowanSite. importText turns either an import summary or
 * a thrown failure into one message string through ImportMessages, so assertions compare plain
 * text.
 */
package com.zalratec.juanyu

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalratec.juanyu.data.JsonDiskStore
import com.zalratec.juanyu.servers.MowanSite
import com.zalratec.juanyu.source.ImportMessages
import com.zalratec.juanyu.source.SafeHttpTransport
import com.zalratec.juanyu.source.SourceImportService
import com.zalratec.juanyu.source.SourceImporter
import com.zalratec.juanyu.source.SourceRegistry
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 书源管理 through MainActivity, then the import rules as the view model joins them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // also puts windows in touch mode, so no dialog field takes focus
@Config(qualifiers = "w411dp-h1500dp")
class SourceManagementTest {
    @get:Rule(order = 0) val factory = freshViewModelFactory()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    private fun source(name: String, host: String, extra: String = "") =
        """{"bookSourceName":"$name","bookSourceUrl":"https://$host","searchUrl":"/s?q={{key}}","enabled":true$extra}"""
    /**
     * Each call gets a new folder unless one is passed; passing the same folder reads what an
     * earlier registry wrote.
     */
    private fun registry(dir: File = tmp.newFolder()) = SourceRegistry(JsonDiskStore(dir))
    private fun importText(registry: SourceRegistry, text: String, transport: SafeHttpTransport = SafeHttpTransport(), link: Boolean = false) =
        runBlocking { runCatching { ImportMessages.summary(SourceImportService(registry, transport).import(text, link)) } }
            .getOrElse(ImportMessages::failure)
    /**
     * Matches only inside a dialog, because labels such as 删除 and 导入 also appear on the screen
     * beneath it.
     */
    private fun dialogButton(label: String) = compose.onNode(hasText(label) and hasAnyAncestor(isDialog()))
    // Clicks step frames by hand: with the clock running free, a click that opens a dialog here
    // never lets Robolectric's compose go idle.
    private fun tap(node: SemanticsNodeInteraction) {
        compose.mainClock.autoAdvance = false
        node.performClick()
        // Five rounds of idling the looper and advancing one frame give the click's dialog time to
        // appear before the clock runs free again.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); compose.mainClock.advanceTimeByFrame() }
        compose.mainClock.autoAdvance = true
    }
    private fun message(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)

    @Test fun pasteScriptsDeleteAndRefusedFilesThroughTheScreen() {
        val vm = compose.readyModel()
        tap(compose.onNodeWithText("找书"))
        tap(compose.onNodeWithText("书源管理"))
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        fun paste(text: String) {
            // The clip is set on the UI thread before 粘贴配置 reads it.
            compose.runOnUiThread { clipboard.setPrimaryClip(ClipData.newPlainText("source", text)) }
            tap(compose.onNodeWithText("粘贴配置"))
            tap(dialogButton("导入"))
        }
        // A truncated JSON array is refused with the format message and offers 重试.
        paste("""[{"bookSourceName":""")
        message("书源格式不正确")
        dialogButton("重试").assertExists()
        tap(dialogButton("知道了"))

        // A source whose content rule is a @js: script; it imports, but scripts are not yet
        // allowed.
        paste(source("夜航书源", "yehang.example", ""","ruleContent":{"content":"@js:java.lang.Runtime"}"""))
        message("原生配置导入成功：1")
        tap(dialogButton("知道了"))
        // The last matching button is taken, and the later check relies on it belonging to 夜航书源.
        tap(compose.onAllNodesWithText("允许执行源脚本").onLast())
        tap(dialogButton("确认授权"))
        message("已允许此源执行受限 Rhino 脚本")
        tap(dialogButton("知道了"))
        // Checked on the view model's source list, not only the on-screen message.
        assertTrue(vm.sources.first { it.name == "夜航书源" }.scriptsAllowed)
        tap(compose.onAllNodesWithText("删除").onLast())
        compose.onNodeWithText("删除 夜航书源？").assertExists()
        tap(dialogButton("删除"))
        message("书源已删除")
        tap(dialogButton("知道了"))
        assertTrue(vm.sources.none { it.name == "夜航书源" })

        // 导入文件 starts a picker, and the shadow activity answers it with RESULT_OK and the file's
        // URI.
        fun pick(file: File, expected: String) {
            tap(compose.onNodeWithText("导入文件"))
            compose.runOnUiThread {
                val picker = shadowOf(compose.activity)
                picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            message(expected)
            tap(dialogButton("知道了"))
        }
        // setLength makes a file one byte over SourceImporter.MAX_BYTES without writing content;
        // it is refused by size.
        pick(tmp.newFile("big.json").also { RandomAccessFile(it, "rw").use { f -> f.setLength(SourceImporter.MAX_BYTES + 1L) } }, "文件超过 32 MiB，请拆分导入")
        // These bytes are not valid UTF-8, so the file is refused with the encoding message.
        pick(tmp.newFile("gbk.json").apply { writeBytes(byteArrayOf(0x5b, 0xc4.toByte(), 0xe3.toByte(), 0x5d)) }, "文件不是有效 UTF-8，请转换编码后重试")

        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("找一本，慢慢读").assertExists()
    }

    @Test fun pasteCountsDuplicatesAndUpdateRevokesScripts() {
        val registry = registry()
        // Two valid sources plus an object with only a name. The third is counted as a failure and
        // reported as item 3.
        val text = "[${source("青灯", "qingdeng.example")},${source("远山", "yuanshan.example")},{\"bookSourceName\":\"半截\"}]"
        val first = importText(registry, text)
        assertTrue(first, "原生配置导入成功：2\n" in first && "失败：1\n" in first && "第 3 项：不是 Legado 书源对象" in first)
        // Importing the same text again counts both valid sources as skipped duplicates.
        assertTrue("重复跳过：2\n" in importText(registry, text))
        val id = registry.list().first { it.name == "青灯" }.id
        registry.allowScripts(id, true)
        // The same name and host with a new group counts as an update. The update also withdraws
        // the script permission granted just before.
        assertTrue("更新：1\n" in importText(registry, source("青灯", "qingdeng.example", ",\"bookSourceGroup\":\"新\"")))
        assertFalse(registry.list().first { it.id == id }.scriptsAllowed)
    }

    @Test fun cardActionsArePersistedByTheRegistry() {
        val dir = tmp.newFolder()
        val registry = registry(dir)
        importText(registry, "[${source("青灯", "qingdeng.example")},${source("远山", "yuanshan.example")}]")
        // Takes the first two listed sources: one to keep and change, one to delete.
        val (kept, dropped) = registry.list()
        registry.enable(kept.id, false)
        registry.allowScripts(kept.id, true)
        registry.delete(dropped.id)
        // A new registry over the same folder sees only the kept source, with both flags as they
        // were set.
        val reloaded = registry(dir).list()
        assertEquals(listOf(kept.id), reloaded.map { it.id })
        assertFalse(reloaded.single().enabled)
        assertTrue(reloaded.single().scriptsAllowed)
    }

    @Test fun linkImportFromTheStandInSiteAndRefusals() {
        // Started here and stopped in finally, so a failing assertion still stops the site.
        val site = MowanSite().apply { start() }
        try {
            val registry = registry()
            // With link set, the text is taken as a URL and fetched through the site's transport.
            fun link(url: String) = importText(registry, url, site.transport(), link = true)
            assertTrue("原生配置导入成功：1\n" in link("https://${MowanSite.HOST}/sources.json"))
            assertEquals(listOf("墨丸"), registry.list().map { it.name })
            // Link imports refuse plain HTTP, private addresses and a 404, each with its own
            // message.
            assertEquals("书源链接导入仅支持 HTTPS", link("http://${MowanSite.HOST}/sources.json"))
            assertEquals("链接指向本机、内网或保留地址，已阻止访问", link("https://192.168.1.20/sources.json"))
            assertEquals("链接不存在或已过期（HTTP 404），请换用有效链接", link("https://${MowanSite.HOST}/gone.json"))
        } finally {
            site.stop()
        }
    }
}
