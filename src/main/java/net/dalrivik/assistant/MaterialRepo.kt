/*
 * Fetches the staff material list through Api.apiData and maps each JSON object to a MaterialRow;
 * it returns null only when apiData does.
 */
package net.dalrivik.assistant

import com.google.gson.JsonArray

/**
 * 原料 fetch + 映射。
 * 只读 /material/getListForStaff。
 */
object MaterialRepo {
    suspend fun fetchAll(onErr: ((String) -> Unit)? = null): List<MaterialRow>? {
        val d = Api.apiData("/material/getListForStaff", emptyMap(), onErr) ?: return null
        // A reply without a list array maps to an empty list, not null.
        return (d.getAsJsonArray("list") ?: JsonArray()).map { x ->
            val o = x.asJsonObject
            MaterialRow(
                id = o.int("id"), name = o.str("name"), unit = o.str("unit"),
                quantity = o.num("quantity"), unitCost = o.num("unit_cost"),
                minStock = o.num("min_stock"), low = (o.int("low_stock") == 1),
                purchaseUnit = o.str("purchase_unit"),
                purchaseFactor = o.num("purchase_factor", 1.0).takeIf { it > 0 } ?: 1.0,
                note = o.str("note"),
            )
        }
    }
}
