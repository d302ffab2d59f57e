/*
 * Holds the backend base address, read from and written to private preferences under "base".
 */
package net.dalrivik.assistant

import android.content.Context

/** 動態後端位址（可覆寫並存入偏好設定）。 */
object Server {
    const val DEFAULT = "https://orderstaging.example"
    /**
     * The setter strips every trailing slash, so "a/b//" becomes "a/b".
     */
    var base: String = DEFAULT
        set(v) { field = v.trimEnd('/') }

    fun load(ctx: Context) {
        base = ctx.getSharedPreferences("assistant", Context.MODE_PRIVATE).getString("base", DEFAULT) ?: DEFAULT
    }
    fun save(ctx: Context, v: String) {
        base = v
        // Persists the trimmed value, because base has already passed through the setter.
        ctx.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putString("base", base).apply()
    }
}
