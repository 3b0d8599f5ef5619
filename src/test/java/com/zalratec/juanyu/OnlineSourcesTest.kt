/*
 * Reads the built-in 墨丸 source from the local MowanSite server through BookRepository and
 * SourceRegistry. It checks that search, detail, chapters and content work online and are then
 * served from disk once the site is stopped and the source disabled. It also checks that a page
 * naming another book or an API error fails the detail. The remaining tests cover the network
 * policy, the transport's handling of credentials on redirects, and per-host cookie storage. Each
 * test starts the site first and stops it at the end.
 */
package com.zalratec.juanyu

import com.zalratec.juanyu.data.Book
import com.zalratec.juanyu.data.BookRepository
import com.zalratec.juanyu.data.JsonDiskStore
import com.zalratec.juanyu.servers.MowanSite
import com.zalratec.juanyu.source.BookIdentityException
import com.sun.net.httpserver.HttpServer
import com.zalratec.juanyu.source.BuiltinMowan
import com.zalratec.juanyu.source.NetworkPolicy
import com.zalratec.juanyu.source.SafeHttpTransport
import com.zalratec.juanyu.source.SourceConfig
import com.zalratec.juanyu.source.SourceRegistry
import com.zalratec.juanyu.source.onlineBookId
import io.legado.app.help.http.SourceCookieJar
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The built-in 墨丸 source read through BookRepository and SourceRegistry, against the site stand-in.
 * Robolectric although no Android is used: run plainly, coroutines' error recovery initialises
 * android.os.Build outside a sandbox, which fails every later Robolectric class in the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class OnlineSourcesTest {
    /**
     * Each test gets an empty directory, so cached books never carry over from one test to the
     * next.
     */
    @get:Rule val folder = TemporaryFolder()
    private val site = MowanSite()
    /**
     * Every repository is built from this source config, and its id is part of each expected book
     * id.
     */
    private val pool = BuiltinMowan.load(File("src/main/assets/test-sources/mowan.json").readBytes())

    @Before fun start() { site.start() }

    @After fun stop() = site.stop()

    /** Joined as ReaderViewModel joins them, on one disk directory. */
    private fun repository(config: SourceConfig = pool): BookRepository {
        // The registry and the repository share one JsonDiskStore. This is why a second repository
        // on the same folder finds what the first one cached.
        val disk = JsonDiskStore(File(folder.root, "reader_v2"))
        // Only the given config is applied, so the first entry in the source list is always that
        // source. Requests go through the site's own transport.
        return BookRepository(disk, SourceRegistry(disk, null).apply { applyPool(listOf(config)) }, site.transport())
    }

    /** Searched as the search adapters do; the results are remembered as SearchRunner does. */
    private fun BookRepository.search(keyword: String): List<Book> =
        runBlocking { adapter(sources.list().first()).search(keyword) }.also(::remember)

    @Test fun aSearchedBookOpensAndItsCachedTextOutlivesTheDisabledSource() {
        val online = repository()
        val hits = online.search("灯")
        assertEquals(listOf("雾港灯塔" to "沈见秋", "灯下行舟" to "顾北辰"), hits.map { it.title to it.author })
        // Ids come from the source id and the detail URL, so the same hit gets the same id in
        // every repository.
        hits.forEach { assertEquals(onlineBookId(pool.id, it.detailUrl), it.id) }
        val id = hits[0].id
        val book = runBlocking { online.detail(id) }
        assertEquals(Triple("雾港灯塔", "沈见秋", 1), Triple(book.title, book.author, book.identityVersion))
        val chapters = runBlocking { online.chapters(id) }
        assertEquals(listOf("第一章 退潮", "第二章 缺页", "第三章 绿灯"), chapters.map { it.title })
        val text = runBlocking { online.content(id, chapters[1]) }
        assertEquals(
            listOf("裁口很新，纸屑落在窗台上，被海风吹成一道细线。", "阿岚顺着细线望出去，看见码头尽头有人提着一盏绿色的灯。"),
            text.paragraphs,
        )
        // The site is gone and the source switched off: a fresh repository serves it all from disk.
        site.stop()
        // A new repository on the same folder, with the source disabled and the site stopped, can
        // only answer from what the online calls stored.
        val offline = repository(pool.copy(enabled = false))
        assertEquals(book.title, runBlocking { offline.detail(id) }.title)
        assertEquals(chapters, runBlocking { offline.chapters(id) })
        assertEquals(text, runBlocking { offline.content(id, chapters[1]) })
    }

    @Test fun aPageNamingAnotherBookOrAnApiErrorFailsTheDetail() {
        val repository = repository()
        val id = repository.search("灯").single { it.title == "灯下行舟" }.id
        // With this swap, asking for m103 serves m102's page, so the detail names a different
        // title. The exception carries the expected title and the title observed on the page.
        site.swaps = mapOf("m103" to "m102")
        val identity = assertThrows(BookIdentityException::class.java) { runBlocking { repository.detail(id) } }
        assertEquals("灯下行舟" to "竹影听书", identity.expected to identity.observed)
        // This swap makes the site answer with an error, which surfaces as an
        // IllegalStateException carrying the message below.
        site.swaps = mapOf("m103" to "m404")
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { repository.detail(id) } }
        assertEquals("内容提供方暂时无法提供这一章节", refused.message)
    }

    @Test fun theShippedPolicyRefusesThisMachineAndPrivateNetworksOnly() {
        // The default policy of SafeHttpTransport is used as shipped.
        val policy = SafeHttpTransport().policy
        // Covers IPv4 loopback, two private IPv4 ranges and IPv6 loopback. Each must throw, and
        // the host is used as the message.
        listOf("127.0.0.1", "10.0.0.1", "192.168.1.1", "[::1]").forEach { host ->
            assertThrows(host, IllegalArgumentException::class.java) { policy.validateUrl("https://$host/".toHttpUrl()) }
        }
        // A public address must pass without throwing.
        policy.validateUrl("https://8.8.8.8/".toHttpUrl())
    }

    @Test fun aRedirectToAnotherHostGetsNoCredentials() {
        // first.test redirects to second.test (both this machine), which echoes the Cookie it got.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.use {
                // /start redirects to second.test on the same port. Both names resolve to loopback
                // through the Dns given below.
                if (it.requestURI.path == "/start") it.responseHeaders["Location"] = listOf("http://second.test:${server.address.port}/echo")
                val echo = it.requestHeaders.getFirst("Cookie").orEmpty().toByteArray()
                // A length of -1 sends no body, so an absent Cookie header yields empty text.
                it.sendResponseHeaders(if (it.requestURI.path == "/start") 302 else 200, if (echo.isEmpty()) -1 else echo.size.toLong())
                it.responseBody.write(echo)
            }
        }
        server.start()
        // This policy accepts every URL and address, and this Dns sends every name to loopback, so
        // the test can reach its own server.
        val transport = SafeHttpTransport(
            object : NetworkPolicy {
                override fun validateUrl(url: HttpUrl) = Unit
                override fun validateAddress(address: InetAddress) = Unit
            },
            object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress()) },
        )
        try {
            val page = runBlocking { transport.get("http://first.test:${server.address.port}/start", mapOf("Cookie" to "sid=1")) }
            // page.url is the URL after the redirect. Empty text means the Cookie header set for
            // first.test was not sent on to second.test.
            assertEquals("http://second.test:${server.address.port}/echo" to "", page.url to page.text)
        } finally { server.stop(0) }
    }

    @Test fun aCookieFromAnotherHostLeavesTheFirstHostsCookie() {
        // The jar is created for this source's id. Cookies with the same name from two hosts are
        // kept apart, and each host loads only its own.
        val jar = SourceCookieJar(pool.id)
        val first = "https://a.example/".toHttpUrl()
        val second = "https://b.example/".toHttpUrl()
        jar.saveFromResponse(first, listOf(Cookie.parse(first, "sid=1; Path=/")!!))
        jar.saveFromResponse(second, listOf(Cookie.parse(second, "sid=2; Path=/")!!))
        assertEquals(listOf("sid=1"), jar.loadForRequest(first).map { "${it.name}=${it.value}" })
        assertEquals(listOf("sid=2"), jar.loadForRequest(second).map { "${it.name}=${it.value}" })
    }
}
