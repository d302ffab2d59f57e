/*
 * Formatting helpers for amounts, quantities and timestamps, plus lenient JsonObject readers that
 * return a default instead of throwing when a key is missing, JSON null or not a primitive.
 */
package net.dalrivik.assistant

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale

/** 金額帶千分位 */
fun money(n: Any?): String {
    // Null or unparsable input formats as 0.0; Locale.US fixes comma grouping and a dot, e.g.
    // 1234.5 → "1,234.50".
    val v = n.toString().toDoubleOrNull() ?: 0.0
    return String.format(Locale.US, "%,.2f", v)
}

/** 數量去尾零 */
fun qty(n: Any?): String {
    val v = n.toString().toDoubleOrNull() ?: 0.0
    // Whole values drop the fraction, e.g. 3.0 → "3", while 2.50 becomes "2.5" through the trim.
    if (v == v.toLong().toDouble()) return v.toLong().toString()
    return v.toString().trimEnd('0').trimEnd('.').let { if (it == "-0") "0" else it }
}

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
    val v = this?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
    return v ?: def
}
fun JsonObject?.num(key: String, def: Double = 0.0): Double {
    val v = this?.get(key) ?: return def
    if (!v.isJsonPrimitive) return def
    return try { v.asString.trim().toDoubleOrNull() ?: def } catch (e: Exception) { def }
}
/** 可空字串欄位：缺欄、JSON null、物件或陣列都回 null */
fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

/** "2026-12-12 09:05:00" → "12-12 09:05"；較短的字串原樣返回 */
fun fmtTime(s: String): String = if (s.length >= 16) s.substring(5, 16) else s

/** 相對時間：剛剛／N 分鐘前／N 小時前／N 天前；無法解析時原樣返回 */
fun relTime(s: String?): String {
    val t = try { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s ?: "")?.time } catch (e: Exception) { null }
        ?: return s ?: ""
    // Parsed in the device's default time zone; integer division floors, so 150 minutes shows as 2
    // hours, and a future time gives a negative count that lands in the first branch.
    val min = (System.currentTimeMillis() - t) / 60_000
    return when {
        min < 1 -> "剛剛"
        min < 60 -> "$min 分鐘前"
        min < 24 * 60 -> "${min / 60} 小時前"
        else -> "${min / (24 * 60)} 天前"
    }
}
