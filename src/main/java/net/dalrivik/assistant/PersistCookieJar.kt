package net.dalrivik.assistant

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/** OkHttp 的 cookie jar，存於 "cookies" 偏好設定，session 因此在進程重啟後仍在。 */
class PersistCookieJar : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(store) {
        for (c in cookies) {
            store.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
            // An already expired cookie is the server's way of deleting it.
            if (c.expiresAt > System.currentTimeMillis()) store.add(c)
        }
        persist()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(store) {
        store.removeAll { it.expiresAt <= System.currentTimeMillis() }
        store.filter { it.matches(url) }
    }

    companion object {
        private val store = mutableListOf<Cookie>()
        private var prefs: SharedPreferences? = null

        fun bind(ctx: Context) = synchronized(store) {
            prefs = ctx.getSharedPreferences("cookies", Context.MODE_PRIVATE)
            store.clear()
            // Each entry is "<url>\t<cookie>", the url giving the domain and path it was set for.
            prefs?.getStringSet("all", emptySet())?.forEach { line ->
                val (url, c) = line.split('\t', limit = 2)
                Cookie.parse(url.toHttpUrl(), c)?.let { store.add(it) }
            }
        }

        fun hasToken(): Boolean = synchronized(store) { store.any { it.expiresAt > System.currentTimeMillis() } }

        fun clear() = synchronized(store) { store.clear(); persist() }

        private fun persist() {
            val all = store.map { (if (it.secure) "https://" else "http://") + it.domain + it.path + "\t" + it }
            prefs?.edit()?.putStringSet("all", all.toSet())?.apply()
        }
    }
}
