/*
 * Shows recent scrap records and a form for filing a new scrap entry, swapping between the two
 * views on the showForm flag. reload() fetches the material list and one page of stock logs with
 * biz_type 6 into state, and runs once on entry and again after each successful submit. The form
 * collects a material from a bottom sheet, a quantity, one of SCRAP_REASONS and up to three camera
 * photos. It checks these locally before posting them. Shared remembered state ties the camera
 * launcher, photo upload, validation and list refresh together.
 */
package net.dalrivik.assistant

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import java.io.File
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Rendered in order as pill choices; the chosen string is sent as "reason", and the first entry
 * matches the default used by the initial state and by resetForm.
 */
private val SCRAP_REASONS = listOf("過期", "變質", "破損", "其他")

/** 報廢記錄與新建報廢（選原料、數量、原因，附照片留證） */
@Composable
fun ScrapScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Feeds the material picker and supplies the book quantity that the submit check compares
    // against.
    val materials = remember { mutableStateOf<List<MaterialRow>>(emptyList()) }
    val logs = remember { mutableStateOf<List<ScrapLog>>(emptyList()) }
    // Starts true so the empty-state message stays hidden until the first reload finishes.
    val loading = remember { mutableStateOf(true) }

    val showForm = remember { mutableStateOf(false) }
    // Selected material, or null until one is picked from the sheet; submit refuses to proceed
    // while null.
    val mat = remember { mutableStateOf<MaterialRow?>(null) }
    // Raw text, parsed to a number only at submit time, so partial input such as "2." is allowed
    // while typing.
    val qtyInput = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("過期") }
    val busy = remember { mutableStateOf(false) }
    val matSheet = remember { mutableStateOf(false) }
    // Holds the strings produced by photo uploads; they are shown as thumbnails and sent as
    // "photos", and the add tile disappears once there are three.
    val photos = remember { mutableStateListOf<String>() }
    val uploading = remember { mutableStateOf(false) }
    // Kept in state because the TakePicture callback receives only a success flag, not the file it
    // wrote to.
    val pendingFile = remember { mutableStateOf<File?>(null) }

    // Refreshes materials first and then the first 30 log rows. If the material fetch returns
    // null, the previous list is kept. If the log fetch returns null, the old logs stay on screen.
    // loading is cleared after both calls either way.
    fun reload() {
        scope.launch {
            loading.value = true
            MaterialRepo.fetchAll()?.let { materials.value = it }
            val d = Api.apiData("/material/getStockLogForStaff",
                mapOf("page" to 1, "rows" to 30, "biz_type" to 6))
            if (d != null) {
                // A response without "list" becomes an empty array, which clears the shown logs
                // and lets the empty-state box appear.
                val arr = d.getAsJsonArray("list") ?: JsonArray()
                // change_qty is stored as its absolute value, so -2.5 becomes 2.5 and the card
                // adds its own minus sign. A missing "photos" array becomes an empty list.
                logs.value = arr.map { it.asJsonObject }.map { l ->
                    ScrapLog(
                        l.int("id"), l.str("name"), l.str("unit"),
                        kotlin.math.abs(l.num("change_qty")), l.num("amount"),
                        l.str("note"), l.str("create_date"),
                        (l.getAsJsonArray("photos") ?: JsonArray()).map { it.asString },
                    )
                }
            }
            loading.value = false
        }
    }
    // Both the back button and the "new" button call this, so the form always opens blank with the
    // default reason. pendingFile and uploading are left untouched.
    fun resetForm() { showForm.value = false; mat.value = null; qtyInput.value = ""; reason.value = "過期"; photos.clear() }
    // Keyed on Unit, so it runs only when the screen first enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Uploads only when the camera reports success and the file at the remembered path exists. It
    // passes the shared photos list and uploading flag to uploadScrapPhoto.
    val takePic = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = pendingFile.value
        if (ok && f != null && f.exists()) scope.launch { uploadScrapPhoto(f, photos, uploading) }
    }

    if (showForm.value) {
        Column(Modifier.fillMaxSize().background(C.slate50)) {
            Row(Modifier.fillMaxWidth().background(C.white)
                .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Leaving the form discards everything entered, because resetForm clears it on the
                // way out.
                Box(Modifier.clickable { resetForm() }.padding(end = 12.dp)) {
                    Text("‹ 返回", color = C.slate600, fontWeight = FontWeight.Black, fontSize = 16.sp)
                }
                Text("新建報廢", color = C.slate900, fontWeight = FontWeight.Black, fontSize = 18.sp)
            }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp)) {
                Text("原料", color = C.slate600, fontWeight = FontWeight.Black, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.white)
                        .border(1.5.dp, C.slate200, RoundedCornerShape(12.dp))
                        .clickable { matSheet.value = true }.padding(horizontal = 14.dp, vertical = 15.dp),
                ) {
                    // Shows the picked material with its book quantity formatted by qty, e.g.
                    // "name（帳面 5 kg）", or a grey prompt while nothing is picked.
                    Text(mat.value?.let { "${it.name}（帳面 ${qty(it.quantity)} ${it.unit}）" } ?: "點擊選擇原料",
                        color = if (mat.value == null) C.slate400 else C.slate900,
                        fontWeight = FontWeight.Bold, fontSize = 15.sp)
                }

                Spacer(Modifier.height(16.dp))
                Text("報廢數量（基本單位）", color = C.slate600, fontWeight = FontWeight.Black, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Field(qtyInput.value, { qtyInput.value = it }, "例：2", numeric = true, heightDp = 52)

                Spacer(Modifier.height(16.dp))
                Text("原因", color = C.slate600, fontWeight = FontWeight.Black, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SCRAP_REASONS.forEach { r ->
                        val sel = reason.value == r
                        Box(
                            Modifier.clip(RoundedCornerShape(999.dp)).background(if (sel) C.red100 else C.white)
                                .border(1.5.dp, if (sel) C.red700 else C.slate200, RoundedCornerShape(999.dp))
                                .clickable { reason.value = r }.padding(horizontal = 16.dp, vertical = 9.dp),
                        ) { Text(r, color = if (sel) C.red700 else C.slate600, fontWeight = FontWeight.Black, fontSize = 13.sp) }
                    }
                }

                Spacer(Modifier.height(16.dp))
                Text("照片（選填 ≤3 張，報廢實物留證）", color = C.slate600, fontWeight = FontWeight.Black, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each thumbnail's badge removes the photo at its current index from the
                    // shared list.
                    photos.forEachIndexed { i, ph ->
                        Box {
                            RemoteThumb(ph, 72.dp)
                            Box(Modifier.size(22.dp).clip(RoundedCornerShape(11.dp)).background(C.slate900)
                                .align(Alignment.TopEnd).offset(x = 60.dp, y = (-6).dp)
                                .clickable { photos.removeAt(i) },
                                contentAlignment = Alignment.Center) {
                                Text("✕", color = C.white, fontSize = 10.sp, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                    // This is the only place the three-photo limit is enforced. Hiding the tile
                    // stops further captures, and the tile is not clickable while an upload is
                    // running.
                    if (photos.size < 3) {
                        Box(
                            Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)).background(C.white)
                                .border(1.5.dp, C.slate200, RoundedCornerShape(12.dp))
                                .clickable(enabled = !uploading.value) {
                                    // A new file and URI are created on every tap. The file is
                                    // stored before launching, so the result callback can find
                                    // what the camera wrote.
                                    val (f, uri) = newCameraFile(ctx)
                                    pendingFile.value = f
                                    // launch 可能拋例外，改為提示
                                    try { takePic.launch(uri) }
                                    catch (e: Exception) { ToastBus.show("無法開啟相機", "err") }
                                },
                            contentAlignment = Alignment.Center,
                        ) { Text(if (uploading.value) "上傳中" else "＋拍照", color = C.blue600, fontWeight = FontWeight.Black, fontSize = if (uploading.value) 11.sp else 13.sp) }
                    }
                }

                Spacer(Modifier.height(24.dp))
                Box(
                    Modifier.fillMaxWidth().height(52.dp)
                        .clip(RoundedCornerShape(14.dp)).background(if (busy.value) C.blue800 else C.red700)
                        .clickable(enabled = !busy.value && !uploading.value) {
                            // Checks run in order: material chosen, then a positive number, then
                            // not above the book quantity. With a book quantity of 5, "6" is
                            // rejected with the stock hint, while "0" or "abc" get the
                            // invalid-quantity warning.
                            val m = mat.value; val q = qtyInput.value.trim().toDoubleOrNull()
                            if (m == null) { ToastBus.show("請選擇原料", "warn"); return@clickable }
                            if (q == null || q <= 0) { ToastBus.show("請輸入有效數量", "warn"); return@clickable }
                            if (q > m.quantity) { ToastBus.show("不可大於帳面在庫 ${qty(m.quantity)} ${m.unit}（帳實不符請先盤點）", "warn"); return@clickable }
                            // Set before launching so the button is disabled against double
                            // submits. The button is also disabled during uploads, so the photo
                            // list is complete when sent.
                            busy.value = true
                            scope.launch {
                                // photos.toList() sends a snapshot of the current list. The error
                                // callback shows the server message, or a generic failure text
                                // when that message is empty.
                                val d = Api.apiData("/material/postScrapForStaff", mapOf(
                                    "material_id" to m.id, "quantity" to q,
                                    "reason" to reason.value, "photos" to photos.toList(),
                                )) { msg -> ToastBus.show(msg.ifEmpty { "報廢失敗" }, "err") }
                                // Cleared whether or not the call succeeded. Only a non-null
                                // result shows the returned amount, resets the form and reloads,
                                // so the new record and updated book quantities appear.
                                busy.value = false
                                if (d != null) {
                                    ToastBus.show("已報廢，損耗 HK$${d.str("amount")}", "ok")
                                    resetForm(); reload()
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(if (busy.value) "提交中…" else "確認報廢", color = C.white, fontWeight = FontWeight.Black, fontSize = 16.sp) }
                Spacer(Modifier.height(40.dp))
            }
        }
        // Drawn on top of the form, and dismissing it leaves the current selection unchanged.
        if (matSheet.value) {
            SheetDialog(onDismiss = { matSheet.value = false }) {
                Text("選擇原料", color = C.slate900, fontWeight = FontWeight.Black, fontSize = 17.sp)
                Spacer(Modifier.height(12.dp))
                // Keys rows by material id; tapping a row sets the selection and closes the sheet
                // in one step.
                val ml = materials.value
                LazyColumn(Modifier.height(380.dp)) {
                    items(ml.size, key = { ml[it].id }) { i ->
                        val m = ml[i]
                        // Highlights the row whose id matches the current pick, so the highlight
                        // survives a reload that replaces the objects.
                        val sel = mat.value?.id == m.id
                        Row(
                            Modifier.fillMaxWidth().background(if (sel) C.red50 else Color.Transparent)
                                .clickable { mat.value = m; matSheet.value = false }
                                .padding(horizontal = 8.dp, vertical = 14.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(m.name, color = C.slate900, fontWeight = FontWeight.Black, fontSize = 15.sp)
                                Text("在庫 ${qty(m.quantity)} ${m.unit}", color = C.slate500, fontSize = 12.sp)
                            }
                            if (sel) Text("✓", color = C.red700, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
    } else {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("報廢記錄", color = C.slate900, fontWeight = FontWeight.Black, fontSize = 20.sp)
                    Text("損耗自動按最先到期批次的進貨價計算，並計入報表", color = C.slate500, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
                // Resets before showing, so a form abandoned earlier does not reappear with stale
                // values.
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp)).background(C.red700)
                        .clickable { resetForm(); showForm.value = true }.padding(horizontal = 14.dp, vertical = 11.dp),
                ) { Text("＋ 新建報廢", color = C.white, fontWeight = FontWeight.Black, fontSize = 13.sp) }
            }

            LoadingBox(loading.value)
            // Appears only after loading has finished with no entries, so it does not flash while
            // the first fetch is running.
            if (!loading.value && logs.value.isEmpty()) EmptyBox("最近沒有報廢記錄。\n原料過期、變質時，在這裡登記，損耗有圖有記錄。")

            // Read once into a local, so the lazy item lambdas index the same list that supplied
            // the count.
            val list = logs.value
            LazyColumn(Modifier.fillMaxSize()) {
                items(list.size, key = { list[it].id }) { i ->
                    val l = list[i]
                    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp).cardStyle().padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(l.name, color = C.slate900, fontWeight = FontWeight.Black, fontSize = 14.sp,
                                modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // absQty is already positive, so this minus sign is the only sign
                            // shown.
                            Text("-${qty(l.absQty)} ${l.unit}", color = C.red700, fontWeight = FontWeight.Black)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(l.note, color = C.slate500, fontSize = 11.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("HK$${qty(l.amount)}", color = C.slate500, fontSize = 11.sp)
                        }
                        Text(fmtTime(l.createDate), color = C.slate400, fontSize = 10.sp)
                        // The photo row and its spacer are added only when the record has photos.
                        if (l.photos.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                l.photos.forEach { RemoteThumb(it, 56.dp) }
                            }
                        }
                    }
                }
                // Trailing space keeps the last card from sitting flush against the bottom edge.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}
