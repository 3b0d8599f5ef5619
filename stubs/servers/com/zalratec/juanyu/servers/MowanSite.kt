// Stand-in for the site https://www.mowan.lol that the built-in 墨丸 source reads (tests only): an
// HTTPS server on loopback answering its JSON API from mowan-site.json beside this file.
//   /api/search?keyword=&page=   books whose name or author holds the keyword (page 1 only)
//   /api/book?id=                one book
//   /api/chapters?id=            its chapters
//   /api/chapter?book=&id=       one chapter's text, paragraphs split by \n
//   /sources.json                the site's book source (the app's 墨丸 source), for link import
// Answers are {"code":0,"data":…}; an unknown book or chapter gets {"code":404,"msg":…}, an
// unknown path HTTP 404. swaps makes a book's pages answer with another book.
package com.zalratec.juanyu.servers

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zalratec.juanyu.source.NetworkPolicy
import com.zalratec.juanyu.source.SafeHttpTransport
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.X509TrustManager
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.internal.platform.Platform
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class MowanSite(data: File = File("stubs/servers/com/zalratec/juanyu/servers/mowan-site.json")) {
    private val books = JsonParser.parseString(data.readText()).asJsonObject["books"].asJsonArray.map { it.asJsonObject }
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName(HOST).build()
    private var server: HttpsServer? = null
    private var platform: Platform? = null

    /** Book ids whose pages answer with another id's book (an id not in the data gives code 404). */
    @Volatile var swaps: Map<String, String> = emptyMap()

    /** Request paths with their queries, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()

    /**
     * Starts on a free loopback port and returns it. Until stop(), OkHttp trusts only this site's
     * certificate and sends connections to loopback:443 to that port.
     */
    fun start(): Int {
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        https.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        https.createContext("/") { exchange -> exchange.use(::answer) }
        https.start()
        server = https
        platform = platform ?: Platform.get()
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().trustManager
        Platform.resetForTests(StandInPlatform(trust, https.address.port))
        return https.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
        platform?.let { Platform.resetForTests(it) }
        platform = null
    }

    /**
     * A transport that reaches this site only: its DNS sends www.mowan.lol to loopback and its
     * policy allows nothing else. Build it after start().
     */
    fun transport(): SafeHttpTransport = SafeHttpTransport(
        policy = StandInPolicy,
        dns = object : Dns {
            override fun lookup(hostname: String) =
                if (hostname == HOST) listOf(InetAddress.getLoopbackAddress()) else throw UnknownHostException(hostname)
        },
    )

    private fun answer(exchange: HttpExchange) {
        requests += exchange.requestURI.toString()
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val id = query["book"] ?: query["id"]
        val book = books.firstOrNull { it["id"].asString == (swaps[id.orEmpty()] ?: id) }
        val data: JsonElement? = when (exchange.requestURI.path) {
            "/sources.json" -> return reply(exchange, 200, JsonParser.parseString(File("src/main/assets/test-sources/mowan.json").readText()).asJsonObject)
            "/api/search" -> JsonArray().apply {
                val keyword = query["keyword"].orEmpty()
                if (keyword.isNotBlank() && query["page"] in setOf(null, "1")) {
                    books.filter { keyword in it["name"].asString || keyword in it["author"].asString }
                        .forEach { add(summary(it)) }
                }
            }
            "/api/book" -> book?.let(::summary)
            "/api/chapters" -> book?.let { found ->
                JsonArray().apply {
                    found["chapters"].asJsonArray.forEachIndexed { index, chapter ->
                        add(JsonObject().apply {
                            addProperty("book", found["id"].asString)
                            addProperty("id", index + 1)
                            addProperty("title", chapter.asJsonObject["title"].asString)
                        })
                    }
                }
            }
            "/api/chapter" -> book?.let { found ->
                val chapters = found["chapters"].asJsonArray
                query["id"]?.toIntOrNull()?.takeIf { it in 1..chapters.size() }?.let { chapters[it - 1].asJsonObject }?.let { chapter ->
                    JsonObject().apply {
                        add("title", chapter["title"])
                        addProperty("content", chapter["paragraphs"].asJsonArray.joinToString("\n") { it.asString })
                    }
                }
            }
            else -> return reply(exchange, 404, JsonObject())
        }
        reply(exchange, 200, JsonObject().apply {
            if (data != null) {
                addProperty("code", 0)
                add("data", data)
            } else {
                addProperty("code", 404)
                addProperty("msg", "书籍或章节不存在")
            }
        })
    }

    private fun summary(book: JsonObject) = JsonObject().apply {
        listOf("id", "name", "author", "category", "intro", "words").forEach { add(it, book[it]) }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders["Content-Type"] = listOf("application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** OkHttp's platform while the site runs. */
    private class StandInPlatform(private val trust: X509TrustManager, private val port: Int) : Platform() {
        override fun platformTrustManager() = trust

        override fun connectSocket(socket: Socket, address: InetSocketAddress, connectTimeout: Int) = super.connectSocket(
            socket,
            if (address.address.isLoopbackAddress && address.port == 443) InetSocketAddress(address.address, port) else address,
            connectTimeout,
        )
    }

    private object StandInPolicy : NetworkPolicy {
        override fun validateUrl(url: HttpUrl) = require(url.host == HOST) { "只允许访问墨丸站点替身" }

        override fun validateAddress(address: InetAddress) = require(address.isLoopbackAddress) { "只允许访问墨丸站点替身" }
    }

    companion object {
        const val HOST = "www.mowan.lol"
    }
}
