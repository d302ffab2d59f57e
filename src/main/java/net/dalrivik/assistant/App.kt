package net.dalrivik.assistant

import com.google.gson.JsonObject
import java.util.Locale

/** 金額帶千分位 */
fun money(n: Any?): String {
    // Null or non-numeric input formats as 0.00, e.g. 1234.5 → "1,234.50".
    val v = n.toString().toDoubleOrNull() ?: 0.0
    return String.format(Locale.US, "%,.2f", v)
}

/** 數量去尾零 */
fun qty(n: Any?): String {
    val v = n.toString().toDoubleOrNull() ?: 0.0
    // Whole values print without decimals, e.g. 3.0 → "3".
    if (v == v.toLong().toDouble()) return v.toLong().toString()
    // Strips trailing zeros, e.g. 2.50 → "2.5".
    return v.toString().trimEnd('0').trimEnd('.').let { if (it == "-0") "0" else it }
}

/**
 * "3.7" gives 3, because the value is truncated toward zero.
 */
fun JsonObject?.int(key: String, def: Int = 0): Int {
    val v = this?.get(key) ?: return def
    if (!v.isJsonPrimitive) return def
    return try {
        val s = v.asString.trim()
        // 值可能是小數字串，先轉 Double 再取整，無法解析時回 def
        s.toDoubleOrNull()?.toInt() ?: def
    } catch (e: Exception) { def }
}
fun JsonObject?.str(key: String, def: String = ""): String {
    // A missing, JSON null, object or array value yields def.
    val v = (this?.get(key) as? com.google.gson.JsonElement)?.takeIf { it.isJsonPrimitive }?.asString
    return v ?: def
}
fun JsonObject?.num(key: String, def: Double = 0.0): Double {
    val v = this?.get(key) ?: return def
    if (!v.isJsonPrimitive) return def
    return try { v.asString.trim().toDoubleOrNull() ?: def } catch (e: Exception) { def }
}
