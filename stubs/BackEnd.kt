// BackEnd.kt — a small working store back end (in memory, 127.0.0.1 only). Replaces the real store server
// that the app calls as POST /api/<path> -> {"code","msg","data"}, plus the image store GET /storage/img/...
// Also holds the tiny HTTP/JSON/image helpers shared with AiStandIn.
package net.dalrivik.assistant.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

data class Material(var id: Int, var name: String, var unit: String, var quantity: Double, var unitCost: Double,
    var minStock: Double, var purchaseUnit: String, var purchaseFactor: Double, var note: String) {
    val lowStock get() = quantity < minStock
}
data class Supplier(var id: Int, var name: String, var phone: String, var status: Int, var materials: MutableList<Int>)
data class PurchaseItem(var materialId: Int, var name: String, var unit: String, var purchaseUnit: String,
    var quantity: Double, var price: Double, var amount: Double)
data class Purchase(var id: Int, var supplierId: Int, var supplierName: String, var totalAmount: Double,
    var createDate: String, var items: List<PurchaseItem>)
data class Notice(var id: Int, var code: String, var bud: String, var title: String, var body: String,
    var date: String, var readAt: String? = null)
data class StockLog(var id: Int, var materialId: Int, var name: String, var unit: String, var bizType: Int,
    var changeQty: Double, var amount: Double, var note: String, var createDate: String, var photos: List<String>)
data class MenuCategory(var menuCategoryId: Int, var name: String)
data class Staff(var username: String, var password: String, var name: String)
data class MenuItemRec(var menuId: Int, var menuCategoryId: Int, var name: String, var price: Double,
    var pickUpPrice: Double = price, var imgUrl: String = "", var description: String = "", var isSupply: Int = 1,
    var isHidden: Int = 0, var sort: Int = 1, var listAttribute: JsonArray = JsonArray(), var printerId: Int = 1,
    var printerIds: JsonArray = JsonArray().apply { add(1) }, var title: String = "", var content: String = "",
    var originalPrice: Double = price, var detailImgUrl: String = "", var type: Int = 1, var supplyTime: String = "",
    var status: Int = 1, var listCombo: JsonArray = JsonArray())

class Refuse(val code: Int, msg: String) : RuntimeException(msg)

class BackEnd(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    val materials = mutableListOf(
        Material(1, "牛肉", "kg", 3.0, 80.0, 5.0, "箱", 10.0, "冷藏 0-4°C"),
        Material(2, "雞蛋", "只", 120.0, 1.2, 60.0, "板", 30.0, ""),
        Material(3, "洋蔥", "kg", 8.0, 6.0, 5.0, "袋", 5.0, ""),
        Material(4, "牛奶", "L", 2.0, 15.0, 6.0, "箱", 12.0, "開封後三日內用完"),
        Material(5, "白米", "kg", 50.0, 9.0, 20.0, "包", 25.0, ""))
    val suppliers = mutableListOf(Supplier(1, "鮮記肉行", "2345 6789", 1, mutableListOf(1)),
        Supplier(2, "好農場", "3456 7890", 1, mutableListOf(2, 3, 4)), Supplier(3, "米舖", "", 1, mutableListOf(5)))
    val purchases = mutableListOf<Purchase>()
    val notices = mutableListOf<Notice>()
    val stockLogs = mutableListOf<StockLog>()
    val menuCategories = mutableListOf(MenuCategory(1, "飯類"), MenuCategory(2, "飲品"))
    val menuItems = mutableListOf(
        MenuItemRec(101, 1, "牛肉飯", 58.0, 55.0, "/storage/img/beef_rice.jpg", "香煎牛肉配白飯", sort = 1),
        MenuItemRec(102, 1, "滑蛋飯", 48.0, 45.0, isSupply = 0, sort = 2),
        MenuItemRec(201, 2, "奶茶", 22.0, 20.0, "/storage/img/milk_tea.jpg", sort = 1, listAttribute =
            JsonParser.parseString("""[{"name":"甜度","values":["正常","少甜"]}]""").asJsonArray),
        MenuItemRec(202, 2, "檸檬茶", 20.0, isHidden = 1, sort = 2))
    var storeName = "旺角店"
    val staff = mutableListOf(Staff("staff", "1234", "陳小明"))
    /** Live sessions: cookie value to the staff member who logged in. */
    val sessions = HashMap<String, Staff>()
    val images = HashMap<String, ByteArray>()
    val thumbs = HashMap<String, ByteArray>()

    init {
        materials.filter { it.lowStock }.forEach { notifyLow(it) }
        store("beef_rice.jpg", solid(Color(150, 60, 30))); store("milk_tea.jpg", solid(Color(200, 160, 110)))
        server.executor = Executors.newFixedThreadPool(4) { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start(): BackEnd = apply { server.start() }
    fun stop() { server.stop(0); (server.executor as ExecutorService).shutdown() }
    fun expireSessions() = synchronized(this) { sessions.clear() }
    fun sessionCount(): Int = synchronized(this) { sessions.size }
    /** Sets a material's book quantity, applying the low-stock notice rule. */
    fun setQuantity(materialId: Int, qty: Double) = synchronized(this) { setQty(mat(materialId), qty) }

    private fun solid(c: Color) = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).apply {
        createGraphics().apply { color = c; fillRect(0, 0, 400, 300); dispose() } }
    private fun store(name: String, img: BufferedImage, bytes: ByteArray = encode(img, "jpg")) {
        val s = minOf(1.0, 200.0 / maxOf(img.width, img.height))
        images[name] = bytes
        thumbs[name] = encode(img, "jpg", maxOf(1, Math.round(img.width * s).toInt()), maxOf(1, Math.round(img.height * s).toInt()))
    }
    private fun notifyLow(m: Material) { notices += Notice(notices.size + 1, "LOW_STOCK", "缺", "${m.name} 庫存不足",
        "庫存 ${num(m.quantity)} ${m.unit}，低於預警 ${num(m.minStock)} ${m.unit}", now()) }
    private fun setQty(m: Material, q: Double) { val was = m.lowStock; m.quantity = round(q, 4); if (!was && m.lowStock) notifyLow(m) }
    private fun mat(id: Int?) = materials.find { it.id == id } ?: no("原料不存在")
    private fun item(id: Int?) = menuItems.find { it.menuId == id } ?: no("商品不存在")
    private fun log(m: Material, type: Int, qty: Double, amount: Double, note: String, photos: List<String> = listOf()) =
        StockLog(stockLogs.size + 1, m.id, m.name, m.unit, type, qty, amount, note, now(), photos).also { stockLogs += it }
    private fun page(l: List<Any>, q: JsonObject): Map<String, Any> {
        val rows = q.int("rows")?.takeIf { it > 0 } ?: 20
        return mapOf("list" to l.drop((maxOf(1, q.int("page") ?: 1) - 1) * rows).take(rows), "total" to l.size)
    }

    private fun handle(ex: HttpExchange) {
        val p = ex.requestURI.path
        if (p.startsWith("/api/")) {
            val raw = ex.requestBody.readBytes()
            val (c, m, d) = try { Triple(200, "成功", synchronized(this) { api(p.substring(5), ex, raw) }) }
                catch (e: Refuse) { Triple(e.code, e.message ?: "", JsonObject()) }
                catch (e: Exception) { Triple(400, "參數錯誤", JsonObject()) }
            ex.json(200, mapOf("code" to c, "msg" to m, "data" to d))
        } else if (p.startsWith("/storage/img/") && ex.requestMethod == "GET") {
            val n = p.removePrefix("/storage/img/")
            val b = synchronized(this) { if (n.startsWith("thumb/")) thumbs[n.removePrefix("thumb/")] else images[n] }
            if (b == null) ex.notFound() else ex.reply(200, b, "image/jpeg")
        } else ex.notFound()
    }

    private fun api(path: String, ex: HttpExchange, raw: ByteArray): Any {
        val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
            .firstOrNull { it.startsWith("sid=") }?.substring(4)
        if (path != "login/postLoginForStaff" && !sessions.containsKey(sid)) throw Refuse(101, "登入已過期，請重新登入")
        if (path == "upload/uploadImageForStaff") {
            val b = multipart(raw, ex, "image")?.second ?: no("圖片格式不支持")
            val img = runCatching { ImageIO.read(ByteArrayInputStream(b)) }.getOrNull() ?: no("圖片格式不支持")
            val n = UUID.randomUUID().toString().replace("-", "") + ".jpg"
            store(n, img, b)
            return mapOf("path" to "/storage/img/$n")
        }
        val q = JsonParser.parseString(String(raw, Charsets.UTF_8).ifBlank { "{}" }).asJsonObject
        return when (path) {
            "login/postLoginForStaff" -> {
                if (q.str("brand").trim() !in setOf("", "dalrivik")) no("品牌不存在")
                val who = staff.find { it.username == q.str("username") && it.password == q.str("password") } ?: no("帳號或密碼錯誤")
                val id = UUID.randomUUID().toString().replace("-", "")
                sessions[id] = who
                ex.responseHeaders.add("Set-Cookie", "sid=$id; Path=/")
                mapOf("info" to mapOf("name" to who.name, "store_name" to storeName))
            }
            "login/postLogout" -> { sessions.remove(sid); JsonObject() }
            "store/getInfoForStaff" -> mapOf("info" to mapOf("name" to storeName))
            "staff/getInfoForStaff" -> mapOf("info" to mapOf("name" to sessions.getValue(sid!!).name))
            "material/getListForStaff" -> mapOf("list" to materials.map { m ->
                tree(m).apply { addProperty("low_stock", if (m.lowStock) 1 else 0) } })
            "material/postStocktakeForStaff" -> {
                val c = q.num("counted_qty")?.takeIf { it >= 0 } ?: no("盤點數量無效")
                val m = mat(q.int("material_id"))
                val diff = round(c - m.quantity, 4)
                setQty(m, c)
                log(m, 5, diff, round(Math.abs(diff) * m.unitCost, 2), "盤點")
                mapOf("changed" to if (diff != 0.0) 1 else 0, "diff" to diff, "quantity" to m.quantity)
            }
            "material/getStockLogForStaff" -> { val t = q.int("biz_type") ?: 0
                page(stockLogs.filter { t <= 0 || it.bizType == t }.reversed(), q) }
            "material/postScrapForStaff" -> {
                val n = q.num("quantity")?.takeIf { it > 0 } ?: no("報廢數量無效")
                val m = mat(q.int("material_id"))
                if (n > m.quantity) no("報廢數量大於帳面庫存")
                val amount = round(n * m.unitCost, 2)
                setQty(m, m.quantity - n)
                val l = log(m, 6, -n, amount, q.str("reason"), q.getAsJsonArray("photos")?.map { it.asString }.orEmpty())
                mapOf("id" to l.id, "amount" to money(amount))
            }
            "material/getNoticeForStaff" -> mapOf("unread" to notices.count { it.readAt == null }, "list" to notices.reversed())
            "material/updateNoticeReadFlag", "material/postReadNoticeForStaff" -> {
                val t = now(); notices.forEach { if (it.readAt == null) it.readAt = t }; mapOf("unread" to 0) }
            "material/getSupplierListForStaff" -> mapOf("list" to suppliers.map { s -> mapOf("id" to s.id, "name" to s.name,
                "phone" to s.phone, "status" to s.status, "materials" to s.materials.map { mapOf("material_id" to it, "name" to mat(it).name) }) })
            "material/postQuickAddSupplierForStaff" -> {
                val n = q.str("name").trim()
                if (n.isEmpty()) no("請輸入供應商名稱")
                if (suppliers.any { it.name == n }) no("供應商已存在")
                val s = Supplier(suppliers.size + 1, n, "", 1, mutableListOf()).also { suppliers += it }
                mapOf("id" to s.id)
            }
            "material/postPurchaseForStaff" -> {
                val s = suppliers.find { it.id == q.int("supplier_id") } ?: no("請選擇供應商")
                val lines = q.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty().map { o ->
                    val m = mat(o.int("material_id")); val n = o.num("quantity"); val pr = o.num("price")
                    if (n == null || n <= 0 || pr == null || pr < 0) no("數量或單價無效")
                    Triple(m, n, pr) }
                if (lines.isEmpty()) no("請添加進貨原料")
                val items = lines.map { (m, n, pr) ->
                    val base = n * m.purchaseFactor; val cost = pr / m.purchaseFactor
                    m.unitCost = round(if (m.quantity > 0) (m.quantity * m.unitCost + base * cost) / (m.quantity + base) else cost, 4)
                    setQty(m, m.quantity + base)
                    log(m, 1, base, round(n * pr, 2), s.name)
                    PurchaseItem(m.id, m.name, m.unit, m.purchaseUnit, n, pr, round(n * pr, 2))
                }
                val pu = Purchase(purchases.size + 1, s.id, s.name, round(items.sumOf { it.quantity * it.price }, 2), now(), items)
                purchases += pu
                mapOf("id" to pu.id, "total_amount" to money(pu.totalAmount))
            }
            "material/getPurchaseListForStaff" -> page(purchases.reversed().map { mapOf("id" to it.id, "supplier_name" to it.supplierName,
                "total_amount" to it.totalAmount, "item_count" to it.items.size, "create_date" to it.createDate) }, q)
            "material/getPurchaseInfoForStaff" -> purchases.find { it.id == q.int("id") } ?: no("進貨單不存在")
            "menu/getCategoryListAllWithMenuForStaff" -> mapOf("list" to menuCategories.map { c -> mapOf("menu_category_id" to c.menuCategoryId,
                "name" to c.name, "list_menu" to menuItems.filter { it.menuCategoryId == c.menuCategoryId }.sortedBy { it.sort }.map { i ->
                    val t = tree(i)
                    JsonObject().apply { "menu_id name price img_url is_supply is_hidden list_attribute list_combo".split(" ").forEach { add(it, t[it]) } }
                }) })
            "menu/getInfoByIdForStaff" -> mapOf("info" to item(q.int("menu_id")))
            "menu/postEditForStaff" -> {
                val old = item(q.int("menu_id"))
                val t = tree(old)
                for ((k, v) in q.entrySet()) if (k != "menu_id" && t.has(k) && !v.isJsonNull) t.add(k, v)
                val n = stubGson.fromJson(t, MenuItemRec::class.java)
                if (n.name.isBlank()) no("商品名稱不能為空")
                if (menuCategories.none { it.menuCategoryId == n.menuCategoryId }) no("分類不存在")
                menuItems[menuItems.indexOf(old)] = n
                mapOf("menu_id" to n.menuId)
            }
            else -> no("接口不存在")
        }
    }
}

// ---- helpers shared by the stubs ----
internal val stubGson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create()
internal fun no(msg: String): Nothing = throw Refuse(400, msg)
internal fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
internal fun round(x: Double, n: Int) = BigDecimal.valueOf(x).setScale(n, RoundingMode.HALF_UP).toDouble()
internal fun money(x: Double): String = BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).toPlainString()
internal fun num(x: Double): String = BigDecimal.valueOf(x).stripTrailingZeros().toPlainString()
internal fun tree(x: Any): JsonObject = stubGson.toJsonTree(x).asJsonObject
internal fun JsonElement?.s(): String? = (this as? JsonPrimitive)?.asString
internal fun JsonObject.str(k: String) = get(k).s() ?: ""
internal fun JsonObject.num(k: String) = get(k).s()?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }
internal fun JsonObject.int(k: String) = num(k)?.toInt()

internal fun HttpExchange.reply(code: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}
internal fun HttpExchange.json(code: Int, o: Any) = reply(code, stubGson.toJson(o).toByteArray(), "application/json; charset=utf-8")
internal fun HttpExchange.notFound() = reply(404, "Not Found".toByteArray(), "text/plain")

/** The part named [name] of a multipart/form-data body: (filename, bytes), or null. */
internal fun multipart(body: ByteArray, ex: HttpExchange, name: String): Pair<String, ByteArray>? {
    val b = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.substringBefore(";")?.trim('"')
    if (b.isNullOrEmpty()) return null
    for (p in String(body, Charsets.ISO_8859_1).split("--$b")) {
        val i = p.indexOf("\r\n\r\n")
        if (i < 0 || !Regex("""[; ]name="$name"""").containsMatchIn(p.substring(0, i))) continue
        val fn = Regex("""filename="([^"]*)"""").find(p.substring(0, i))?.groupValues?.get(1) ?: ""
        return fn to p.substring(i + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
    return null
}

/** Re-encodes [img] as "jpg" or "png", scaled to w x h (opaque RGB). */
internal fun encode(img: BufferedImage, fmt: String, w: Int = img.width, h: Int = img.height): ByteArray {
    val o = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    o.createGraphics().apply { drawImage(img, 0, 0, w, h, null); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(o, fmt, it) }.toByteArray()
}
