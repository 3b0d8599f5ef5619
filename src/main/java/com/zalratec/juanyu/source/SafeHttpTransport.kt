/*
 * Wraps OkHttp so every request passes a network policy at several points: the resolved DNS
 * addresses, the URL before and at the network layer, and the peer address of the live socket.
 * Proxies and automatic redirects are turned off, so redirects are followed by hand. get,
 * downloadSources and the nativeClient interceptor each follow redirects themselves and check
 * every hop against the policy. Body size is bounded by a counting source in the network
 * interceptor, which reads its limit from a ResponseLimit request tag, and again by the readers in
 * get and downloadSources.
 */
package com.zalratec.juanyu.source

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

class SafeHttpTransport(
    internal val policy: NetworkPolicy = PublicNetworkPolicy,
    dns: Dns = Dns.SYSTEM,
    timeoutMillis: Long = 15_000,
    events: EventListener = EventListener.NONE,
) {
    /**
     * get and downloadSources share these three permits, so at most three of those calls run at
     * once; calls made through nativeClient do not take a permit.
     */
    private val slots = Semaphore(3)
    val client: OkHttpClient = OkHttpClient.Builder()
        .eventListener(events)
        .proxy(Proxy.NO_PROXY)
        .dns(object : Dns {
            // Every resolved address must pass the policy, and an empty result is rejected. Both
            // failures are rethrown as UnknownHostException, so OkHttp reports them as a failed
            // lookup.
            override fun lookup(hostname: String): List<InetAddress> {
                val addresses = dns.lookup(hostname)
                try {
                    require(addresses.isNotEmpty()) { "DNS 返回空地址" }
                    addresses.forEach(policy::validateAddress)
                } catch (error: IllegalArgumentException) {
                    throw UnknownHostException(error.message).apply { initCause(error) }
                }
                return addresses
            }
        })
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .connectTimeout(8_000.coerceAtMost(timeoutMillis.toInt()).toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS).callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .dispatcher(Dispatcher().apply { maxRequests = 3; maxRequestsPerHost = 3 })
        .addInterceptor(Interceptor { chain ->
            try {
                // Policy errors are rethrown as IOException, so callers get an I/O failure before
                // any connection is made.
                policy.validateUrl(chain.request().url)
                chain.proceed(chain.request())
            } catch (error: IllegalArgumentException) { throw IOException(error.message, error) }
        })
        .addNetworkInterceptor(Interceptor { chain ->
            policy.validateUrl(chain.request().url)
            // Checks the peer address of the socket that was actually opened, not only the DNS
            // answer; when there is no connection, this check is skipped.
            chain.connection()?.socket()?.inetAddress?.let(policy::validateAddress)
            val response = chain.proceed(chain.request())
            // A response with no body is returned unchanged.
            val body = response.body ?: return@Interceptor response
            // Caps the streamed body at the request's ResponseLimit tag, or MAX_BYTES when untagged.
            val limitedBody = object : ResponseBody() {
                private val limited = object : ForwardingSource(body.source()) {
                    private var read = 0L
                    override fun read(sink: Buffer, byteCount: Long): Long {
                        val count = super.read(sink, byteCount)
                        if (count > 0) {
                            read += count
                            // The tag is read on each chunk. An 8 MiB NATIVE_BYTES tag gives the
                            // message "8 MiB", because the division is integer.
                            val limit = chain.request().tag(ResponseLimit::class.java)?.bytes ?: MAX_BYTES.toLong()
                            // The check runs after the chunk is already in the sink, so at most
                            // one chunk past the limit is read before the throw.
                            if (read > limit) throw IOException("响应体超过 ${limit / 1_048_576} MiB")
                        }
                        return count
                    }
                }.buffer()

                override fun contentType() = body.contentType()
                // Passes on the server's declared length, which may be -1 when unknown.
                override fun contentLength() = body.contentLength()
                override fun source(): BufferedSource = limited
            }
            response.newBuilder().body(limitedBody).build()
        }).build()

    // Follows redirects manually so each hop is checked against the policy.
    fun nativeClient(cookieJar: CookieJar): OkHttpClient =
        client.newBuilder().cookieJar(cookieJar).addInterceptor(Interceptor { chain ->
            var request = chain.request().newBuilder().tag(ResponseLimit::class.java, ResponseLimit(NATIVE_BYTES)).build(); val seen = mutableSetOf<String>()
            // Makes NATIVE_REDIRECTS + 1 = 4 passes: the original request plus up to three hops. A
            // redirect on pass index 3 fails the require below.
            repeat(NATIVE_REDIRECTS + 1) { attempt ->
                require(seen.add(request.url.toString())) { "重定向循环" }
                policy.validateUrl(request.url)
                val response = chain.proceed(request)
                // Error statuses are not redirects, so they are also returned as they are.
                if (response.code !in setOf(301, 302, 303, 307, 308)) return@Interceptor response
                val next = try {
                    require(attempt < NATIVE_REDIRECTS) { "重定向超过 $NATIVE_REDIRECTS 次" }
                    request.url.resolve(response.header("Location") ?: error("重定向缺少地址")) ?: error("无效重定向")
                } finally { response.close() }
                // Moving from HTTP to HTTPS is allowed; moving from HTTPS to HTTP is not.
                require(!request.url.isHttps || next.isHttps) { "禁止 HTTPS 降级重定向" }
                policy.validateUrl(next)
                val builder = request.newBuilder().url(next)
                // && binds tighter than ||, so a 303 always becomes GET, while 301 and 302 do so
                // only after a POST. In every case where the method becomes GET, the body headers
                // are stripped; 307 and 308 keep the method and body.
                if (response.code == 303 || response.code in setOf(301, 302) && request.method == "POST")
                    builder.get().removeHeader("Content-Type").removeHeader("Content-Length").removeHeader("Transfer-Encoding")
                // sameOrigin compares scheme, host and port, so a change of port alone also strips
                // credentials.
                if (!request.url.sameOrigin(next)) CREDENTIAL_HEADERS.forEach { builder.removeHeader(it) }
                request = builder.build()
            }
            error("重定向次数超限")
        }).build()

    /**
     * Caller headers are applied after User-Agent, so a caller's User-Agent replaces the default
     * one.
     */
    suspend fun get(url: String, headers: Map<String, String> = emptyMap(), charset: String? = null, httpsOnly: Boolean = false): WebResponse =
        slots.withPermit {
            var current = url.toHttpUrl(); val seen = mutableSetOf<String>(); var sent = headers
            repeat(MAX_REDIRECTS + 1) { attempt ->
                require(!httpsOnly || current.isHttps) { "书源链接导入仅支持 HTTPS" }
                policy.validateUrl(current); require(seen.add(current.toString())) { "重定向循环" }
                val call = client.newCall(Request.Builder().url(current).header("User-Agent", "NovelNext/0.3.0").apply { sent.forEach { (key, value) -> header(key, value) } }.build())
                // Redirects come back carrying their Location, success comes back with a parsed
                // WebResponse, and any other status throws HttpResponseException.
                val outcome = call.await { response ->
                    if (response.code in setOf(301, 302, 303, 307, 308)) WireReply(response.code, response.header("Location"), null)
                    else if (!response.isSuccessful) throw HttpResponseException(response.code, response.header("Content-Type").orEmpty())
                    else {
                          val body = response.body ?: throw IOException("响应没有正文")
                          // An unknown length (-1) passes here; readBounded then limits the bytes
                          // actually received.
                          require(body.contentLength() <= MAX_BYTES) { "响应体超过 2 MiB" }
                          val bytes = readBounded(body)
                          // The charset is chosen in this order: the explicit argument, the
                          // Content-Type charset, a charset= match in the first 2048 bytes, and
                          // finally UTF-8.
                          val encoding = charset?.takeIf { it.isNotBlank() } ?: body.contentType()?.charset()?.name()
                              ?: """(?i)charset\s*=\s*["']?([a-zA-Z0-9_-]+)""".toRegex()
                                  .find(String(bytes.take(2048).toByteArray(), Charsets.ISO_8859_1))?.groupValues?.get(1)
                              ?: "UTF-8"
                          require(supportsCharset(encoding)) { "不支持响应编码 $encoding" }
                          // A leading byte order mark is dropped after decoding.
                          val text = String(bytes, Charset.forName(encoding)).removePrefix("\uFEFF")
                          // The WebResponse records the final URL after redirects, not the one
                          // passed in.
                          WireReply(response.code, null, WebResponse(current.toString(), text, response.code, response.header("Content-Type").orEmpty()))
                      }
                }
                if (outcome.code in setOf(301, 302, 303, 307, 308)) {
                    require(attempt < MAX_REDIRECTS) { "重定向超过 $MAX_REDIRECTS 次" }
                    val next = current.resolve(outcome.location ?: error("重定向缺少地址")) ?: error("无效重定向地址")
                    require(!current.isHttps || next.isHttps) { "禁止 HTTPS 降级重定向" }
                    // As in nativeClient, a change of origin drops the caller's credentials.
                    if (!current.sameOrigin(next)) sent = sent.filterKeys { key -> CREDENTIAL_HEADERS.none { it.equals(key, true) } }
                    policy.validateUrl(next); current = next
                } else return@withPermit outcome.web ?: error("响应解析失败")
            }
            error("重定向次数超限")
        }

    /**
     * Uses the tagged 32 MiB limit instead of the 2 MiB default and streams the body to
     * destination; the returned WebResponse has empty text.
     */
    suspend fun downloadSources(url: String, destination: File): WebResponse =
        slots.withPermit {
            var current = url.toHttpUrl(); val seen = mutableSetOf<String>()
            repeat(MAX_REDIRECTS + 1) { attempt ->
                require(current.isHttps) { "书源链接导入仅支持 HTTPS" }; policy.validateUrl(current)
                require(seen.add(current.toString())) { "重定向循环" }
                val call = client.newCall(Request.Builder().url(current).header("User-Agent", "NovelNext/0.3.0").tag(ResponseLimit::class.java, ResponseLimit(MAX_SOURCE_BYTES)).build())
                val outcome = call.await { response ->
                    if (response.code in setOf(301, 302, 303, 307, 308)) WireReply(response.code, response.header("Location"), null)
                    else if (!response.isSuccessful) throw HttpResponseException(response.code, response.header("Content-Type").orEmpty())
                    else {
                        val body = response.body ?: error("响应没有内容")
                        require(body.contentLength() <= MAX_SOURCE_BYTES) { "合集超过 32 MiB" }
                        body.byteStream().use { input ->
                            destination.outputStream().use { output ->
                                val buffer = ByteArray(32 * 1024); var total = 0L
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    total += read
                                    // The total is checked before each write, so the file never
                                    // receives more than MAX_SOURCE_BYTES.
                                    require(total <= MAX_SOURCE_BYTES) { "合集超过 32 MiB" }
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                        WireReply(response.code, null, WebResponse(current.toString(), "", response.code, response.header("Content-Type").orEmpty()))
                    }
                }
                // Only a redirect reply has no WebResponse, so every other outcome returns here.
                if (outcome.web != null) return@withPermit outcome.web
                require(attempt < MAX_REDIRECTS) { "重定向超过 $MAX_REDIRECTS 次" }
                current = current.resolve(outcome.location ?: error("重定向缺少地址")) ?: error("无效重定向")
            }
            error("重定向次数超限")
        }

    /**
     * Checks the size before each write: with 2,090,000 bytes buffered, a further 8,192-byte read
     * goes past 2,097,152 and throws.
     */
    private fun readBounded(body: ResponseBody): ByteArray {
        val buffer = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val bytes = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(bytes)
                if (read < 0) break
                require(buffer.size() + read <= MAX_BYTES) { "响应体超过 2 MiB" }
                buffer.write(bytes, 0, read)
            }
        }
        return buffer.toByteArray()
    }

    companion object {
        /**
         * 2 MiB (2,097,152 bytes). This is also the network interceptor's limit for requests
         * without a tag, which covers get.
         */
        const val MAX_BYTES = 2 * 1_024 * 1_024
        private const val MAX_SOURCE_BYTES = 32 * 1_024 * 1_024L
        private const val NATIVE_BYTES = 8 * 1_024 * 1_024L
        private const val MAX_REDIRECTS = 3
        private const val NATIVE_REDIRECTS = 3
        /** Headers that carry credentials; a redirect to another origin drops them. */
        private val CREDENTIAL_HEADERS = listOf("Authorization", "Cookie", "Proxy-Authorization")
        /**
         * Two URLs share an origin only when scheme, host and port are all equal.
         */
        private fun HttpUrl.sameOrigin(other: HttpUrl) = host == other.host && port == other.port && scheme == other.scheme
        /**
         * The name must pass two tests: after upper-casing and turning _ into -, it must be in the
         * allowlist, and its original spelling must be supported by the JVM.
         */
        fun supportsCharset(name: String): Boolean = name.uppercase().replace('_', '-') in setOf("UTF-8", "UTF8", "GBK", "GB2312", "GB18030", "BIG5", "ISO-8859-1", "UTF-16", "UTF-16LE", "UTF-16BE") && Charset.isSupported(name)
    }
    /**
     * Request tag that the network interceptor reads to set the byte limit for a response body.
     */
    internal data class ResponseLimit(val bytes: Long)
}
