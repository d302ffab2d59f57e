/*
 * Fetches the staff supplier list from the API and maps each JSON object into a SupplierRow.
 */
package net.dalrivik.assistant

import com.google.gson.JsonArray

object SupplierRepo {
    /** Fetch suppliers. Returns null when the request yields no data. */
    suspend fun fetch(onErr: ((String) -> Unit)? = null): List<SupplierRow>? {
        // A null API result makes fetch return null, while a missing "list" array yields an empty
        // list instead.
        val arr = (Api.apiData("/material/getSupplierListForStaff", emptyMap(), onErr) ?: return null)
            .getAsJsonArray("list") ?: JsonArray()
        return arr.map { el ->
            val o = el.asJsonObject
            SupplierRow(
                id = o.int("id"),
                name = o.str("name"),
                phone = o.str("phone"),
                status = o.int("status", 1),
                materialIds = o.getAsJsonArray("materials")?.mapNotNull {
                    // Material ids of zero or below are dropped, and a missing "materials" array
                    // gives an empty list.
                    it.asJsonObject.int("material_id").takeIf { v -> v > 0 }
                } ?: emptyList(),
            )
        }
    }
}
