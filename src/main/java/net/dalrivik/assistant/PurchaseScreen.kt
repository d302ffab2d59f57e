package net.dalrivik.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 進貨單的一行：原料，與按進貨單位輸入的數量、單價（未解析的文字）。 */
data class PurRow(val mat: MaterialRow, val qty: String = "", val price: String = "")

/** 選定供應商並收起選單；單上還沒有原料時，帶入該供應商供應的原料各一行。 */
fun chooseSupplier(
    rows: SnapshotStateList<PurRow>, scope: CoroutineScope, supId: MutableState<Int>, supName: MutableState<String>,
    supMats: MutableState<List<Int>>, supSheet: MutableState<Boolean>, supplier: SupplierRow,
) {
    supId.value = supplier.id; supName.value = supplier.name; supMats.value = supplier.materialIds
    supSheet.value = false
    if (rows.isEmpty() && supplier.materialIds.isNotEmpty()) scope.launch {
        MaterialRepo.fetchAll()?.filter { it.id in supplier.materialIds }?.forEach { rows.add(PurRow(it)) }
    }
}

/** 進貨記錄與新建進貨（選供應商、原料按進貨單位填數量與單價；入庫後由後端加權成本）。 */
@Composable
fun PurchaseScreen(targetId: Int, onConsumeTarget: () -> Unit) {
    val scope = rememberCoroutineScope()
    val purchases = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val detail = remember { mutableStateOf<JsonObject?>(null) }
    val materials = remember { mutableStateOf<List<MaterialRow>>(emptyList()) }
    val suppliers = remember { mutableStateOf<List<SupplierRow>>(emptyList()) }

    val showForm = remember { mutableStateOf(false) }
    val rows = remember { mutableStateListOf<PurRow>() }
    val supId = remember { mutableStateOf(0) }
    val supName = remember { mutableStateOf("") }
    val supMats = remember { mutableStateOf<List<Int>>(emptyList()) }
    val supSheet = remember { mutableStateOf(false) }
    val matSheet = remember { mutableStateOf(false) }
    val showQuickAdd = remember { mutableStateOf(false) }
    val quickName = remember { mutableStateOf("") }
    val quickBusy = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }

    // A failed fetch keeps what is on screen; only the first 30 purchases are listed.
    suspend fun reload() {
        loading.value = true
        MaterialRepo.fetchAll()?.let { materials.value = it }
        SupplierRepo.fetch()?.let { suppliers.value = it }
        val d = Api.apiData("/material/getPurchaseListForStaff", mapOf("page" to 1, "rows" to 30))
        if (d != null) purchases.value = (d.getAsJsonArray("list") ?: JsonArray()).map { it.asJsonObject }
        loading.value = false
    }
    fun resetForm() {
        showForm.value = false; rows.clear(); supId.value = 0; supName.value = ""; supMats.value = emptyList()
    }
    LaunchedEffect(Unit) {
        reload()
        // A material sent from 缺料 opens a new form with its row, once.
        materials.value.firstOrNull { it.id == targetId }?.let { resetForm(); rows.add(PurRow(it)); showForm.value = true }
        onConsumeTarget()
    }

    if (showForm.value) {
        Column(Modifier.fillMaxSize().background(C.slate50)) {
            Row(Modifier.fillMaxWidth().background(C.white).padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.clickable { resetForm() }.padding(end = 12.dp)) {
                    Text("‹ 返回", color = C.slate600, fontWeight = FontWeight.Black, fontSize = 16.sp)
                }
                Text("新建進貨", color = C.slate900, fontWeight = FontWeight.Black, fontSize = 18.sp)
            }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 14.dp)) {
                Text("供應商", color = C.slate600, fontWeight = FontWeight.Black, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.white)
                    .border(1.5.dp, C.slate200, RoundedCornerShape(12.dp))
                    .clickable { supSheet.value = true }.padding(horizontal = 14.dp, vertical = 15.dp)) {
                    Text(supName.value.ifEmpty { "點擊選擇供應商" }, color = if (supId.value == 0) C.slate400 else C.slate900,
                        fontWeight = FontWeight.Bold, fontSize = 15.sp)
                }
                Spacer(Modifier.height(16.dp))
                Text("原料（按進貨單位）", color = C.slate600, fontWeight = FontWeight.Black, fontSize = 13.sp)
                rows.forEachIndexed { i, r ->
                    Spacer(Modifier.height(8.dp))
                    CardBox {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(r.mat.name, color = C.slate900, fontWeight = FontWeight.Black, fontSize = 15.sp)
                                Text("1 ${r.mat.purchaseUnit.ifEmpty { r.mat.unit }} = ${qty(r.mat.purchaseFactor)} ${r.mat.unit}，在庫 ${qty(r.mat.quantity)} ${r.mat.unit}",
                                    color = C.slate500, fontSize = 12.sp)
                            }
                            Text("✕", Modifier.clickable { rows.removeAt(i) }.padding(8.dp), color = C.slate400, fontWeight = FontWeight.Black)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row {
                            Field(r.qty, { rows[i] = r.copy(qty = it) }, "數量", Modifier.weight(1f), numeric = true)
                            Spacer(Modifier.width(8.dp))
                            Field(r.price, { rows[i] = r.copy(price = it) }, "單價", Modifier.weight(1f), numeric = true)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Btn("＋ 添加原料", { matSheet.value = true }, bg = C.blue50, fg = C.blue700)
                Spacer(Modifier.height(16.dp))
                val total = rows.sumOf { (it.qty.toDoubleOrNull() ?: 0.0) * (it.price.toDoubleOrNull() ?: 0.0) }
                Text("合計 HK$${money(total)}", color = C.slate900, fontWeight = FontWeight.Black, fontSize = 16.sp)
                Spacer(Modifier.height(16.dp))
                Btn(if (busy.value) "提交中…" else "確認入庫", {
                    // Every row needs a positive quantity and a price of 0 or more.
                    val items = rows.map { r ->
                        val q = r.qty.trim().toDoubleOrNull(); val p = r.price.trim().toDoubleOrNull()
                        if (q == null || q <= 0 || p == null || p < 0) null
                        else mapOf("material_id" to r.mat.id, "quantity" to q, "price" to p)
                    }
                    when {
                        supId.value == 0 -> ToastBus.show("請選擇供應商", "warn")
                        items.isEmpty() -> ToastBus.show("請添加進貨原料", "warn")
                        items.any { it == null } -> ToastBus.show("請輸入有效數量與單價", "warn")
                        else -> {
                            busy.value = true
                            scope.launch {
                                val d = Api.apiData("/material/postPurchaseForStaff",
                                    mapOf("supplier_id" to supId.value, "items" to items)) { ToastBus.show(it, "err") }
                                busy.value = false
                                if (d != null) {
                                    ToastBus.show("已入庫，合計 HK$${d.str("total_amount")}", "ok")
                                    resetForm(); reload()
                                }
                            }
                        }
                    }
                }, bg = C.emerald600, enabled = !busy.value)
                Spacer(Modifier.height(40.dp))
            }
        }
        if (supSheet.value) {
            SheetDialog(onDismiss = { supSheet.value = false; showQuickAdd.value = false }) {
                Text("選擇供應商", color = C.slate900, fontWeight = FontWeight.Black, fontSize = 17.sp)
                Spacer(Modifier.height(12.dp))
                suppliers.value.forEach { s ->
                    Row(Modifier.fillMaxWidth().background(if (s.id == supId.value) C.blue50 else C.white)
                        .clickable { chooseSupplier(rows, scope, supId, supName, supMats, supSheet, s) }
                        .padding(horizontal = 8.dp, vertical = 14.dp)) {
                        Text(s.name, Modifier.weight(1f), color = C.slate900, fontWeight = FontWeight.Black, fontSize = 15.sp)
                        Text(s.phone, color = C.slate500, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
                if (!showQuickAdd.value) Btn("＋ 快速新增供應商", { showQuickAdd.value = true }, bg = C.slate100, fg = C.slate700)
                else {
                    Field(quickName.value, { quickName.value = it }, "供應商名稱")
                    Spacer(Modifier.height(8.dp))
                    Btn(if (quickBusy.value) "新增中…" else "新增並選用", {
                        quickBusy.value = true
                        scope.launch {
                            QuickAddSupplierAction(quickName.value.trim(), quickBusy, suppliers, rows, scope, supId, supName,
                                supMats, supSheet, showQuickAdd, quickName)()
                        }
                    }, enabled = !quickBusy.value)
                }
            }
        }
        if (matSheet.value) {
            SheetDialog(onDismiss = { matSheet.value = false }) {
                Text("添加原料", color = C.slate900, fontWeight = FontWeight.Black, fontSize = 17.sp)
                Spacer(Modifier.height(12.dp))
                // The chosen supplier's materials come first; a material already on the form is not offered again.
                materials.value.filter { m -> rows.none { it.mat.id == m.id } }.sortedBy { it.id !in supMats.value }.forEach { m ->
                    Row(Modifier.fillMaxWidth().clickable { rows.add(PurRow(m)); matSheet.value = false }
                        .padding(horizontal = 8.dp, vertical = 14.dp)) {
                        Text(m.name, Modifier.weight(1f), color = C.slate900, fontWeight = FontWeight.Black, fontSize = 15.sp)
                        Text("在庫 ${qty(m.quantity)} ${m.unit}", color = if (m.low) C.red600 else C.slate500, fontSize = 12.sp)
                    }
                }
            }
        }
    } else {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("進貨記錄", color = C.slate900, fontWeight = FontWeight.Black, fontSize = 20.sp)
                    Text("入庫後自動按加權平均更新成本", color = C.slate500, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
                Box(Modifier.clip(RoundedCornerShape(10.dp)).background(C.emerald600)
                    .clickable { resetForm(); showForm.value = true }.padding(horizontal = 14.dp, vertical = 11.dp)) {
                    Text("＋ 新建進貨", color = C.white, fontWeight = FontWeight.Black, fontSize = 13.sp)
                }
            }
            LoadingBox(loading.value)
            if (!loading.value && purchases.value.isEmpty()) EmptyBox("最近沒有進貨記錄")
            val list = purchases.value
            LazyColumn(Modifier.fillMaxSize()) {
                items(list.size, key = { list[it].int("id") }) { i ->
                    val p = list[i]
                    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp).cardStyle()
                        .clickable { PurchaseDetailLauncher(scope, p, detail)() }.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(p.str("supplier_name"), Modifier.weight(1f), color = C.slate900, fontWeight = FontWeight.Black, fontSize = 14.sp)
                            Text("HK$${money(p.num("total_amount"))}", color = C.emerald600, fontWeight = FontWeight.Black)
                        }
                        Text("${p.int("item_count")} 項・${fmtTime(p.str("create_date"))}", color = C.slate400, fontSize = 11.sp)
                    }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }

    detail.value?.let { d ->
        SheetDialog(onDismiss = { detail.value = null }) {
            Text("進貨單・" + d.str("supplier_name"), color = C.slate900, fontWeight = FontWeight.Black, fontSize = 17.sp)
            Text(d.str("create_date"), color = C.slate500, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            (d.getAsJsonArray("items") ?: JsonArray()).map { it.asJsonObject }.forEach { l ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(l.str("name"), color = C.slate900, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text("${qty(l.num("quantity"))} ${l.str("purchase_unit")} × HK$${money(l.num("price"))}", color = C.slate500, fontSize = 12.sp)
                    }
                    Text("HK$${money(l.num("amount"))}", color = C.slate800, fontWeight = FontWeight.Black, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("合計 HK$${money(d.num("total_amount"))}", color = C.emerald600, fontWeight = FontWeight.Black, fontSize = 16.sp)
        }
    }
}
