/*
 * Loads the staff menu as categories with their items, fetches one item's full detail, and saves
 * an edit by laying the user's changed fields over that detail. A save is expected to follow
 * fetchDetail: its info plus an override map go to save, which builds the request through
 * savePayload. Failures are reported through the optional onErr callback, and the methods return
 * null or false.
 */
package net.dalrivik.assistant

import com.google.gson.JsonArray
import com.google.gson.JsonObject

// ================= 菜單（名稱 + 圖片 + 上/下架）=================

object MenuRepo {

    /** 取分類+品項；失敗回 null。 */
    suspend fun fetchCats(onErr: ((String) -> Unit)? = null): List<MenuCat>? {
        val data = Api.apiData("/menu/getCategoryListAllWithMenuForStaff", mapOf("type" to 1), onErr)
            ?: return null
        // Missing arrays become empty lists; hasSpec is true when either list_attribute or
        // list_combo has at least one entry.
        return (data.getAsJsonArray("list") ?: JsonArray()).map { it.asJsonObject }.map { c ->
            MenuCat(
                c.int("menu_category_id"), c.str("name"),
                (c.getAsJsonArray("list_menu") ?: JsonArray()).map { it.asJsonObject }.map { m ->
                    MenuItem(
                        m.int("menu_id"), c.int("menu_category_id"), m.str("name"), m.num("price"),
                        m.str("img_url"), m.int("is_supply", 1), m.int("is_hidden"),
                        ((m.getAsJsonArray("list_attribute")?.size() ?: 0) > 0 ||
                            (m.getAsJsonArray("list_combo")?.size() ?: 0) > 0),
                    )
                },
            )
        }
    }

    /** 取單品 getInfoByIdForStaff 的 info；失敗回 null。
     *  存檔時以此 info 做底稿、只把使用者改的欄位疊上，其餘原封帶回。 */
    suspend fun fetchDetail(menuId: Int, onErr: ((String) -> Unit)? = null): JsonObject? =
        Api.apiData("/menu/getInfoByIdForStaff", mapOf("menu_id" to menuId), onErr)
            ?.getAsJsonObject("info")

    /**
     * 組裝存檔內容。`info`＝getInfoByIdForStaff 的 info（完整底稿）、`ov`＝使用者改的欄位。
     */
    private fun savePayload(info: JsonObject, ov: Map<String, Any?>): Map<String, Any?> {
        val keys = listOf(
            "menu_category_id", "printer_id", "name", "title", "description", "content", "price",
            "original_price", "pick_up_price", "img_url", "detail_img_url", "type", "supply_time",
            "sort", "is_supply", "is_hidden", "status",
        )
        val p = HashMap<String, Any?>()
        // A key present in ov wins even with a null value, e.g. ov = {name to "X", img_url to
        // null} sends name "X" and a null img_url, while every other key keeps the value from
        // info.
        for (k in keys) p[k] = if (ov.containsKey(k)) ov[k] else info.get(k)   // ov 優先（含 null），否則沿用原值
        p["menu_id"] = info.get("menu_id")
        // These three arrays and menu_id always come from info; ov cannot change them.
        p["printer_ids"] = info.getAsJsonArray("printer_ids") ?: JsonArray()   // 缺則給空陣列
        p["list_attribute"] = info.getAsJsonArray("list_attribute") ?: JsonArray()
        p["list_combo"] = info.getAsJsonArray("list_combo") ?: JsonArray()
        return p
    }

    /** 上/下架 存檔；code==200 才算成功。 */
    suspend fun save(info: JsonObject, ov: Map<String, Any?>, onErr: ((String) -> Unit)? = null): Boolean =
        when (val r = Api.api("/menu/postEditForStaff", savePayload(info, ov))) {
            is ApiResult.Ok -> if (r.code == 200) true else { onErr?.invoke(r.msg.ifEmpty { "保存失敗" }); false }
            is ApiResult.NetError -> { onErr?.invoke(r.message); false }
            // An expired login returns false without calling onErr.
            ApiResult.AuthExpired -> false
        }
}
