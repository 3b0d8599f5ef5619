/*
 * Stores cookies for one source as a JSON list of origin-address and cookie-text pairs in
 * NativeRuntime.storage, serving as OkHttp's CookieJar. Saving rereads the list, drops entries the
 * response replaces, appends unexpired new cookies and keeps the newest 200; loading reparses
 * every entry and returns the unexpired ones that match the request URL. Both methods are
 * synchronized, so their read-modify-write steps on this instance do not interleave.
 */
package io.legado.app.help.http

import com.google.gson.reflect.TypeToken
import io.legado.app.compat.NativeRuntime
import io.legado.app.utils.GSON
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class SourceCookieJar(private val sourceKey: String) : CookieJar {

    /**
     * Prefixing with the source key gives each source its own stored list.
     */
    private val key = "nativeCookieJar|$sourceKey"

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Drops stored cookies matching an incoming one by name, domain and path, so new values
        // replace old ones. Each stored cookie is read against the address it came from.
        val oldItems = items().filterNot { item ->
            val oldCookie = Cookie.parse(item.origin.toHttpUrl(), item.cookie)
            // An entry that fails to parse compares against null, matches nothing and is kept.
            cookies.any {
                it.name == oldCookie?.name &&
                    it.domain == oldCookie.domain &&
                    it.path == oldCookie.path
            }
        }.toMutableList()
        // A cookie arriving already expired is not stored, and its older copy was dropped above,
        // so expiring a cookie deletes it.
        cookies.filter { it.expiresAt > System.currentTimeMillis() }.forEach {
            oldItems.add(Item(url.toString(), it.toString()))
        }
        // With 205 entries, the 5 oldest are discarded.
        NativeRuntime.storage.put(key, GSON.toJson(oldItems.takeLast(200)))
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Entries that fail to parse are skipped.
        return items().mapNotNull { item ->
            Cookie.parse(item.origin.toHttpUrl(), item.cookie)
        }.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
    }

    private fun items(): List<Item> {
        // A missing key, bad JSON or a null element all yield an empty list.
        return runCatching {
            val json = requireNotNull(NativeRuntime.storage.get(key))
            val type = TypeToken.getParameterized(List::class.java, Item::class.java).type
            GSON.fromJson<List<Item>>(json, type)
                .requireNoNulls()
        }.getOrDefault(emptyList())
    }

    private data class Item(val origin: String, val cookie: String)
}
