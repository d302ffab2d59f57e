package net.dalrivik.assistant

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun MenuEditScreen(id: Int?, onBack: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var info by remember { mutableStateOf<JsonObject?>(null) }
    // Only an existing item has to be fetched, so a new item opens straight onto the empty form.
    var loading by remember { mutableStateOf(id != null) }
    var saving by remember { mutableStateOf(false) }

    var name by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var pickPrice by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    var catId by remember { mutableIntStateOf(0) }
    var supply by remember { mutableIntStateOf(1) }
    var imgPath by remember { mutableStateOf("") }

    // 拍照後的本地預覽 + 上傳／AI 美化狀態
    var shotBmp by remember { mutableStateOf<ImageBitmap?>(null) }
    var shotBytes by remember { mutableStateOf<ByteArray?>(null) }    // AI 美化的來源
    var uploading by remember { mutableStateOf(false) }

    // AI 美化結果
    var aiBusy by remember { mutableStateOf(false) }
    var aiSqBytes by remember { mutableStateOf<ByteArray?>(null) }     // 500×500 合成
    var cmpPair by remember { mutableStateOf<Pair<ImageBitmap, ImageBitmap>?>(null) }  // 美化前/後對比

    // 拍／選到一張圖 → 顯示預覽 + 背景上傳
    fun applyShot(bytes: ByteArray, filename: String) {
        // If decoding fails, the previous preview stays, but the new bytes still become the AI
        // source.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { shotBmp = it.asImageBitmap() }
        shotBytes = bytes
        // A new photo drops the old AI result, so the compare button never pairs it with a
        // different original.
        aiSqBytes = null
        scope.launch {
            uploading = true
            when (val r = Api.uploadImage(bytes, filename)) {
                is ApiResult.Ok -> if (r.code == 200) {
                    val p = str(r.data, "path")
                    // The image path is replaced only when the server returns a non-empty path, so
                    // a bad reply keeps the previous image.
                    if (p.isNotEmpty()) { imgPath = p; ToastBus.show("照片已上傳，可選 AI 美化", "ok") }
                } else ToastBus.show(r.msg.ifEmpty { "照片上傳失敗" }, "err")
                else -> ToastBus.show("照片上傳失敗", "err")
            }
            // Cleared after every outcome, which re-enables the camera and gallery buttons.
            uploading = false
        }
    }

    // 系統相機
    var pendingFile by remember { mutableStateOf<File?>(null) }       // 暫存檔（給系統相機寫入）
    val takePic = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = pendingFile
        // A cancelled capture or a missing file leaves the current photo untouched.
        if (ok && f != null && f.exists()) {
            // Re-encoded before upload rather than sending the camera's raw file.
            val bytes = compressJpeg(f.absolutePath)
            if (bytes == null) ToastBus.show("無法讀取照片，請重拍", "err")
            else applyShot(bytes, f.name)
        }
    }
    // 從裝置相簿選
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val bytes = compressJpegFromUri(ctx, uri)
            if (bytes == null) ToastBus.show("無法讀取該圖片", "err")
            else applyShot(bytes, "gallery_${System.currentTimeMillis()}.jpg")
        }
    }

    // 上傳或 AI 處理中不啟動相機
    fun capture() {
        // Starting a new shot mid-upload or mid-AI would let a late result overwrite the newer
        // photo's state.
        if (uploading || aiBusy) return
        val (f, uri) = newCameraFile(ctx)
        // Stored before launching because the result callback only receives a boolean and reads
        // the file from here.
        pendingFile = f
        try {
            takePic.launch(uri)
        } catch (_: Exception) {
            ToastBus.show("無法開啟相機", "err")
        }
    }

    var rotateCount by remember { mutableIntStateOf(0) }

    LaunchedEffect(id) {
        // A new item keeps the default fields: category 0 (shown as no selection) and supply 1.
        if (id == null) return@LaunchedEffect
        when (val r = Api.dashboard()) {
            is ApiResult.Ok -> if (r.code == 2000) {
                // A non-array payload is treated as an empty list. The item is then not found and
                // the fields stay blank.
                val list = r.data as? JsonArray ?: JsonArray()
                val found = (0 until list.size()).map { list[it].asJsonObject }.firstOrNull { it.getInt("id") == id }
                if (found != null) {
                    info = found
                    name = found.getStr("name"); price = found.getStr("price"); pickPrice = found.getStr("pick_up_price")
                    desc = found.getStr("description"); catId = found.getInt("menu_category_id"); supply = found.getInt("is_supply", 1)
                    imgPath = found.getStr("img_url")
                }
            }
            else -> ToastBus.show("載入商品失敗", "err")
        }
        // Reached on success, on a missing item and on failure alike, so the spinner never stays
        // up.
        loading = false
    }

    // Categories are refreshed only when none are cached yet. This does not wait for the item to
    // load.
    LaunchedEffect(Unit) { if (shopMenuCats().isEmpty()) TtlCache.refresh() }

    // Every state and launcher above must be declared before these early returns. Compose then
    // keeps the same remembered slots whether the spinner, the hologram or the form is shown.
    if (loading) { Box(Modifier.fillMaxSize().background(Navy1), Alignment.Center) { CircularProgressIndicator(color = Teal) }; return }

    // Once the hologram button has been pressed, the whole form is replaced by the rotating view.
    if (rotateCount > 0) { Box(Modifier.fillMaxSize()) { HolographicRotate(rotateCount) }; return }

    fun save() {
        // Saving needs the loaded record as its base. While no record has been loaded, this
        // returns without a message.
        val d = info ?: return
        if (name.isBlank()) { ToastBus.show("商品名稱不能為空", "err"); return }
        saving = true
        scope.launch {
            // A blank price is sent as "0". The take-away price is left out of the map entirely
            // when blank, rather than being sent as an empty string.
            val ov = mapOf(
                "name" to name.trim(), "price" to price.ifBlank { "0" }, "description" to desc,
                "menu_category_id" to catId, "is_supply" to supply, "img_url" to imgPath, "detail_img_url" to ""
            ) + (if (pickPrice.isNotBlank()) mapOf("pick_up_price" to pickPrice) else emptyMap())
            val ok = MenuRepo.save(d, ov) { msg -> ToastBus.show(msg, "err") }
            saving = false
            if (ok) { ToastBus.show("已保存", "ok"); onSaved() }
        }
    }

    Scaffold(containerColor = Navy1) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(18.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            HeaderRow(title = if (id == null) "新增商品" else "編輯商品", onBack = onBack)
            // 主圖 / 照片預覽
            Box(Modifier.fillMaxWidth().height(160.dp).clip(MaterialTheme.shapes.large).background(Navy2).clickable { }, contentAlignment = Alignment.Center) {
                val bmp = shotBmp
                when {
                    bmp != null -> Image(bmp, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // The leading slash is stripped before the path is appended to the asset base.
                    imgPath.isNotEmpty() -> GlideAsync(Cfg.ASSET + imgPath.removePrefix("/"), Modifier.fillMaxSize())
                    else -> Text("無圖片", color = Muted)
                }
                // A dim overlay covers the preview while the upload runs, and the preview
                // underneath stays visible.
                if (uploading) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), Alignment.Center) {
                    CircularProgressIndicator(color = Teal)
                    Text("上傳中…", color = Color.White, modifier = Modifier.padding(top = 60.dp))
                }
            }
            // 相機 / 相簿
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = { capture() }, enabled = !uploading && !aiBusy, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Blue), shape = MaterialTheme.shapes.large) {
                    Icon(Icons.Filled.PhotoCamera, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("照片拍攝")
                }
                OutlinedButton(onClick = { if (!uploading && !aiBusy) pickPhoto.launch("image/*") }, enabled = !uploading && !aiBusy, modifier = Modifier.weight(1f), shape = MaterialTheme.shapes.large) {
                    Icon(Icons.Filled.PhotoLibrary, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("從相簿選")
                }
            }
            // AI 美化按鈕（送原圖 → AI 去背 500×500 海報，可對比取捨）
            Button(
                onClick = {
                    val bs = shotBytes ?: return@Button
                    aiBusy = true
                    scope.launch {
                        // Always sends the raw shot, never an earlier AI result, so "re-beautify"
                        // starts from the original again.
                        when (val r = Api.aiImageQuery(bs, name, "於商品資訊去背產生美圖")) {
                            is ApiResult.Ok -> {
                                if (r.code == 2000) {
                                    val url = r.data.getStr("url")
                                    val sq = r.data.getStr("img_square_url")
                                    if (url.isNotEmpty()) {
                                        // The AI image replaces the uploaded photo path, so saving
                                        // stores the AI version.
                                        imgPath = url
                                        // The square version is fetched separately, only for the
                                        // before/after comparison.
                                        aiSqBytes = Api.fetchBytes(Cfg.ASSET + sq.removePrefix("/"))
                                        ToastBus.show("已美化成海報，可對比取捨", "ok")
                                    } else ToastBus.show("沒有取得可用圖片", "err")
                                } else ToastBus.show(r.msg.ifEmpty { "AI 查詢圖片失敗" }, "err")
                            }
                            else -> ToastBus.show("AI 查詢圖片失敗", "err")
                        }
                        // Reset on every branch so the AI and camera buttons unlock after failures
                        // too.
                        aiBusy = false
                    }
                },
                enabled = shotBytes != null && !aiBusy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Lav, contentColor = Navy0),
                shape = MaterialTheme.shapes.large
            ) {
                if (aiBusy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Navy0)
                else Text(if (aiSqBytes == null) "AI ⻤化" else "✨ 重新美化")
            }
            // The compare button only exists once an AI square image has been fetched.
            aiSqBytes?.let {
                OutlinedButton(onClick = {
                    KeepAliveForegroundService.start(ctx, "AI 美化商品圖", "正在以 AI 繪製美化商品圖…")
                    val bmps = aiPosterBitmaps(it)
                    if (bmps != null) cmpPair = bmps else ToastBus.show("無法取得照片進行對比", "err")
                    KeepAliveForegroundService.stop(ctx)
                }, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) { Text("對比美化前/後") }
            }

            LabeledField("商品名稱", name, { name = it })
            LabeledField("價格", price, { price = it }, KeyboardType.Decimal)
            LabeledField("外帶價", pickPrice, { pickPrice = it }, KeyboardType.Decimal)
            LabeledField("描述", desc, { desc = it })
            CategoryPicker(current = catId, onSelect = { catId = it })
            OutlinedButton(onClick = { rotateCount++ }, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) {
                Text("360° 全息檢視")
            }
            Button(onClick = { save() }, enabled = !saving,
                modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Teal, contentColor = Navy0), shape = MaterialTheme.shapes.large) {
                if (saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Navy0) else Text("保存")
            }
        }
    }

    // 美化前 / 美化後 對比
    cmpPair?.let { pair ->
        AlertDialog(
            onDismissRequest = { cmpPair = null },
            containerColor = Navy2, title = { Text("美化前 / 美化後", color = Color.White) },
            text = { Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text("美化前", color = Muted, fontSize = 12.sp); Image(pair.first, "原圖", Modifier.fillMaxWidth().height(160.dp), contentScale = ContentScale.Crop)
                Text("美化後", color = Teal, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)); Image(pair.second, "美化", Modifier.fillMaxWidth().height(200.dp), contentScale = ContentScale.Crop)
            } },
            confirmButton = { TextButton(onClick = { cmpPair = null }) { Text("關閉") } })
    }
}

@Composable
private fun CategoryPicker(current: Int, onSelect: (Int) -> Unit) {
    // Ids of 0 or below are not offered as real categories, so the "no selection" state cannot be
    // picked.
    val cats = shopMenuCats().filterNot { it.id <= 0 }
    var open by remember { mutableStateOf(false) }
    // The placeholder shows both when nothing is chosen and when the current id is not in the
    // cached list.
    val label = cats.firstOrNull { it.id == current }?.name ?: "—— 選擇 ——"
    Column {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) {
            Text("商品分類：$label", Modifier.weight(1f)); Icon(Icons.Filled.ArrowDropDown, null)
        }
        DropdownMenu(open, { open = false }) {
            // Selecting an item closes the menu in the same click.
            cats.forEach { c -> DropdownMenuItem(text = { Text(c.name) }, onClick = { onSelect(c.id); open = false }) }
        }
    }
}
