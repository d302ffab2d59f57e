/*
 * Builds the staff-facing menu screens in Compose: a category-filtered list of menu items and an
 * editor for one item's name, prices, description, category, supply status and photo. MenuScreen
 * loads categories through MenuRepo.fetchCats whenever reloadKey changes, and swaps itself for
 * MenuEditScreen while an item is selected; the editor's onSaved clears the selection and bumps
 * reloadKey, so the list refetches. The editor keeps every form and image value in remembered
 * MutableState holders and hands those holders to top-level helpers through small get/set
 * functions, so code outside the composable writes the same state that drives recomposition. A
 * photo from the camera or gallery is previewed, uploaded, and its server path kept in imgPath; AI
 * enhancement fills a comparison sheet, and accepting it uploads the result and replaces imgPath.
 * Saving overlays the form on the detail object loaded by fetchDetail, so it does nothing until
 * that load has succeeded.
 */
package net.dalrivik.assistant

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Full URLs (anything starting with "http", which includes "https") pass through unchanged;
 * relative paths get every "/storage/img/" segment rewritten, e.g. "/storage/img/a.jpg" becomes
 * "/storage/img/thumb/a.jpg", and a path without that segment comes back as it was.
 */
private fun thumbOf(path: String): String =
    if (path.startsWith("http")) path else path.replace("/storage/img/", "/storage/img/thumb/")

/** Ładuje obraz z serwera (względna ścieżka /storage/img/… lub pełny URL) i rysuje, albo nic gdy brak. */
@Composable
private fun ServerImg(path: String, modifier: Modifier = Modifier, big: Boolean = false) {
    // Keyed on path, so a new path starts again from null and the previous picture disappears
    // until the new bytes arrive, rather than briefly showing a stale image.
    var bmp by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    // Restarting on path cancels a load still running for the old path, so a late response cannot
    // overwrite the bitmap of the new one.
    LaunchedEffect(path) {
        // bez big – miniatura; big – pełny obraz
        val use = if (!big && !path.startsWith("http")) thumbOf(path) else path
        val b = fetchBytes(use)
        // A failed fetch or an undecodable payload leaves bmp null, with no error shown to the
        // user.
        if (b != null) BitmapFactory.decodeByteArray(b, 0, b.size)?.let { bmp = it.asImageBitmap() }
    }
    // Returning from the composable emits nothing while loading or after a failure, so the
    // caller's own background (the slate block) stays visible.
    val b = bmp ?: return
    Image(b, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}

// Menu list with category chips; tapping an item opens the editor, saving reloads the list.
@Composable
fun MenuScreen() {
    val cats = remember { mutableStateOf<List<MenuCat>?>(null) }
    val loading = remember { mutableStateOf(true) }
    // -1 means the "all" chip; any other value is a position in the loaded category list, not a
    // category id.
    val sel = remember { mutableIntStateOf(-1) }
    val editItem = remember { mutableStateOf<MenuItem?>(null) }
    // Exists only to restart the load effect below; incrementing it is the reload signal.
    val reloadKey = remember { mutableIntStateOf(0) }

    // Runs on first composition and again after each save, because onSaved increments reloadKey.
    LaunchedEffect(reloadKey.intValue) {
        // cats is not cleared here, so on a reload the old list stays on screen until the new one
        // replaces it.
        loading.value = true
        // Errors go to a toast through the callback; if the result is null, loading ends with all
        // == null and the when below falls through to the empty box.
        cats.value = MenuRepo.fetchCats { ToastBus.show(it, "err") }
        loading.value = false
    }

    val edit = editItem.value
    // While an item is being edited the editor replaces the whole list; MenuScreen stays in
    // composition, so the selected chip and the loaded categories survive the round trip.
    if (edit != null) {
        MenuEditScreen(
            item = edit,
            cats = cats.value ?: emptyList(),
            onBack = { editItem.value = null },
            onSaved = { editItem.value = null; reloadKey.intValue++ }
        )
        // Skips composing the list entirely while the editor is shown.
        return
    }

    val all = cats.value
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp).clip(RoundedCornerShape(12.dp)).background(C.amber100).padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text("點商品可改名稱／價格／售罄；支持直接拍菜品照並用 AI 美化後寫回菜單", color = C.amber600, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        when {
            // The spinner appears only before the first list arrives; later reloads keep showing
            // the previous list.
            loading.value && all == null -> LoadingBox(true)
            // Covers both a failed load (null) and a load with no categories.
            all.isNullOrEmpty() -> EmptyBox("暫無商品")
            else -> {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The "all" chip counts items across every category, e.g. categories with 4, 2
                    // and 0 items give 6.
                    CatChip("全部", sel.value == -1, all.sumOf { it.items.size }) { selectAll(sel) }
                    all.forEachIndexed { i, c ->
                        CatChip(c.name, sel.value == i, c.items.size) { selectCat(i, sel) }
                    }
                }
                Spacer(Modifier.height(4.dp))
                // With -1 every category's items are concatenated in category order; otherwise
                // only the items at the chosen position are shown.
                val shown = if (sel.value < 0) all.flatMap { it.items } else all[sel.value].items
                // weight(1f) gives the lazy list the height left under the banner and chips, which
                // it needs as a bounded height inside the Column.
                LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp)) {
                    // Passes this LazyListScope on so the helper can add items to the list.
                    catItems(shown, editItem, this)
                }
            }
        }
    }
}

// One menu row inside a card: thumbnail, name, price, status tags and a chevron.
@Composable private fun MenuRow(m: MenuItem, onClick: () -> Unit) {
    CardBox {
        // gap-3(12dp)
        Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
            // 縮圖 w-16 h-16 rounded-lg — 有圖才顯示，無圖保留色塊
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(C.Slate100)) {
                // Items with a blank image path keep only the grey 64dp block, so rows line up
                // whether or not they have a photo.
                if (m.imgUrl.isNotBlank()) ServerImg(m.imgUrl, Modifier.matchParentSize())
            }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(m.name, fontSize = 15.sp, fontWeight = FontWeight.Black, color = C.Slate900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                // The price is formatted by qty and prefixed with "$".
                Text("$" + qty(m.price), fontSize = 14.sp, fontWeight = FontWeight.Black, color = C.Amber600)
                // Tags are collected as composable lambdas first, so the spacer and tag row below
                // are emitted only when at least one tag applies.
                val tags = buildList<@Composable () -> Unit> {
                    // is_supply 0 means sold out, and the flags are integers rather than booleans:
                    // is_hidden 1 means hidden.
                    if (m.isSupply == 0) add({ Tag("售罄", C.Orange100, C.Orange600) })
                    if (m.isHidden == 1) add({ Tag("已隱藏", C.Slate100, C.Slate500) })
                    if (m.hasSpec) add({ Tag("有規格", C.Blue100, C.Blue700) })
                }
                if (tags.isNotEmpty()) {
                    Spacer(Modifier.height(5.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { tags.forEach { it() } }
                }
            }
            // A plain chevron glyph marks the row as tappable; the whole row, not only this glyph,
            // handles the click.
            Text("›", fontSize = 20.sp, fontWeight = FontWeight.Black, color = C.Slate300)
        }
    }
}

/**
 * Edits one menu item. It seeds the form from the list item, overwrites it once the full detail
 * for item.id has loaded, manages photo capture, gallery picking, upload and AI enhancement, and
 * saves through saveMenuEdit; onBack and onSaved both leave the screen, and onSaved also triggers
 * a list reload.
 */
@Composable
fun MenuEditScreen(item: MenuItem, cats: List<MenuCat>, onBack: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope: CoroutineScope = rememberCoroutineScope()
    // shotBytes holds the latest photo's raw bytes (the AI source), imgPath the server path that
    // will be saved as img_url, aiSqBytes the last AI output awaiting acceptance, and a non-null
    // cmpPair opens the comparison sheet.
    val uploading = remember { mutableStateOf(false) }; val shotBytes = remember { mutableStateOf<ByteArray?>(null) }; val aiBusy = remember { mutableStateOf(false) }; val imgPath = remember { mutableStateOf("") }; val aiStage = remember { mutableStateOf("") }; val aiSqBytes = remember { mutableStateOf<ByteArray?>(null) }; val cmpPair = remember { mutableStateOf<Pair<ImageBitmap, ImageBitmap>?>(null) }
    // 底稿與表單欄位：先用列表上的品項，載入 getInfoByIdForStaff 的 info 後再覆寫
    val info = remember { mutableStateOf<JsonObject?>(null) }; val loadErr = remember { mutableStateOf("") }; val saving = remember { mutableStateOf(false) }
    // Name and price start from the list item so the form is usable at once; pickPrice and desc
    // start empty until the detail arrives.
    val name = remember { mutableStateOf(item.name) }; val price = remember { mutableStateOf(qty(item.price)) }; val pickPrice = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }; val catId = remember { mutableIntStateOf(item.catId) }; val supply = remember { mutableIntStateOf(item.isSupply) }
    // pendingFile carries the file handed to the camera so the camera result callback knows what
    // to read.
    val shotBmp = remember { mutableStateOf<ImageBitmap?>(null) }; val showCatSheet = remember { mutableStateOf(false) }; val pendingFile = remember { mutableStateOf<File?>(null) }

    // Keyed on item.id; on failure the error text is stored via the callback and the effect
    // returns, leaving info null.
    LaunchedEffect(item.id) {
        val d = MenuRepo.fetchDetail(item.id) { setLoadErr(loadErr, it) } ?: return@LaunchedEffect
        // Overwrites every field, so anything typed before the detail arrives is replaced.
        setInfo(info, d); setName(name, d.str("name")); setPrice(price, qty(d.num("price")))
        // A missing pick-up price leaves the field empty, which saving treats as "do not send this
        // key".
        setPickPrice(pickPrice, d.string("pick_up_price")?.let { qty(it) } ?: ""); setDesc(desc, d.str("description"))
        // Supply status is read with 1 passed as the fallback, so the form shows "in stock" when
        // the field is absent.
        setCatId(catId, d.int("menu_category_id")); setSupply(supply, d.int("is_supply", 1)); setImgPath(imgPath, d.str("img_url"))
    }

    // 生成美化圖，保存生成結果並準備原圖/生成圖對比
    suspend fun runAi(src: ByteArray) { aiBusy.value = true
        // AiEngine failures and an undecodable result both end in the catch below, which shows the
        // message (or a generic one) as an error toast.
        try { aiStage.value = "AI 生成中（約 10–30 秒）…"; val sq = AiEngine.enhance(src)
            val sqBmp = BitmapFactory.decodeByteArray(sq, 0, sq.size)?.asImageBitmap() ?: throw AiEngine.AiFail("生成圖解碼失敗")
            // If the source bytes cannot be decoded, the generated image is shown on both sides of
            // the comparison.
            val origBmp = BitmapFactory.decodeByteArray(src, 0, src.size)?.asImageBitmap() ?: sqBmp
            // Setting cmpPair opens the comparison sheet; aiBusy and aiStage are reset after the
            // try, whether it succeeded or failed.
            aiSqBytes.value = sq; cmpPair.value = origBmp to sqBmp
        } catch (e: Exception) { ToastBus.show(e.message ?: "AI 美化失敗", "err") }; aiBusy.value = false; aiStage.value = "" }
    // AI 美化入口：有快拍就用快拍；否則讀取當前圖片再美化；都沒有則提示先拍照
    fun beautify() {
        // Presses are ignored while an upload or an AI run is in progress, matching the disabled
        // button.
        if (!aiBusy.value && !uploading.value) { val b = shotBytes.value
            when { b != null -> { scope.launch { runAi(b) }; Unit }
                   // Without a fresh shot, the current server image is downloaded at full size
                   // (not the thumbnail), kept as shotBytes so the next press skips the download,
                   // and then enhanced; aiBusy covers the download so the buttons stay disabled.
                   imgPath.value.isNotEmpty() -> { scope.launch { aiBusy.value = true; val fb = fetchBytes(imgPath.value); aiBusy.value = false; if (fb != null) { shotBytes.value = fb; runAi(fb) } else ToastBus.show("讀取當前圖片失敗，可改拍一張", "err") }; Unit }
                   else -> { ToastBus.show("請先拍一張菜品照", "warn"); Unit } } } }

    // 拍／選到一張圖 → 顯示預覽 + 背景上傳
    fun applyShot(bytes: ByteArray, filename: String) {
        // The preview is decoded locally for immediate display; if decoding fails the old preview
        // stays, but the bytes are still uploaded.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { shotBmp.value = it.asImageBitmap() }
        shotBytes.value = bytes
        // Drops any earlier AI result so it cannot be uploaded on top of this new photo.
        aiSqBytes.value = null
        scope.launch {
            uploading.value = true
            // Only an Ok result with code 200 and a non-empty path updates imgPath; an Ok 200 with
            // an empty path changes nothing and shows no toast.
            when (val r = Api.uploadImage(bytes, filename)) {
                is ApiResult.Ok -> if (r.code == 200) {
                    val p = r.data.str("path")
                    if (p.isNotEmpty()) { imgPath.value = p; ToastBus.show("照片已上傳，可選 AI 美化", "ok") }
                } else ToastBus.show(r.msg.ifEmpty { "照片上傳失敗" }, "err")
                else -> ToastBus.show("照片上傳失敗", "err")
            }
            // The upload flag is cleared after every outcome, which re-enables the image buttons.
            uploading.value = false
        }
    }

    // 系統相機
    val takePic = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = pendingFile.value
        // ok is false when the user cancels; in that case, or when the file is missing, nothing
        // happens.
        if (ok && f != null && f.exists()) {
            // The photo is read and compressed from the file the camera wrote; a null result means
            // it could not be read.
            val bytes = compressJpeg(f.absolutePath)
            if (bytes == null) ToastBus.show("無法讀取照片，請重拍", "err")
            else applyShot(bytes, f.name)
        }
    }
    // 從裝置相簿選
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The gallery image is read through the content URI; its file name is made from the
            // current time in milliseconds, since the URI gives none here.
            val bytes = compressJpegFromUri(ctx, uri)
            if (bytes == null) ToastBus.show("無法讀取該圖片", "err")
            else applyShot(bytes, "gallery_${System.currentTimeMillis()}.jpg")
        }
    }

    Column(Modifier.fillMaxSize().background(C.slate50)) {
        Row(Modifier.fillMaxWidth().background(C.white).padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable { goBack(onBack) }.padding(end = 12.dp)) {
                Text("‹ 返回", color = C.slate600, fontWeight = FontWeight.Black, fontSize = 16.sp)
            }
            Text("編輯商品", color = C.slate900, fontWeight = FontWeight.Black, fontSize = 18.sp)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 14.dp)) {
            // A load error is shown above the cards, but the form stays editable with the
            // list-item values.
            if (getLoadErr(loadErr).isNotEmpty()) Text(getLoadErr(loadErr), color = C.red600, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            CardBox {
                // Plain values are passed down, so this card recomposes when any of those states
                // change; capture and beautify are passed as callbacks.
                MenuEditImageCard(getShotBmp(shotBmp), getImgPath(imgPath), getUploading(uploading), getAiBusy(aiBusy), getAiStage(aiStage),
                    pickPhoto, { capture(ctx, takePic, uploading, aiBusy, pendingFile) }, { beautify() })
            }
            Spacer(Modifier.height(12.dp))
            CardBox { MenuEditFields(name, showCatSheet, cats, catId, price, pickPrice, desc, supply, this) }
            Spacer(Modifier.height(16.dp))
            // The button is disabled while saving, which blocks a second submit until the request
            // returns.
            Btn(if (getSaving(saving)) "保存中…" else "保存",
                { onSave(scope, info, name, saving, onSaved, price, desc, catId, supply, imgPath, pickPrice) }, enabled = !getSaving(saving))
            Spacer(Modifier.height(40.dp))
        }
    }
    if (getShowCatSheet(showCatSheet)) SheetDialog(onDismiss = { dismissCatSheet(showCatSheet) }) { MenuEditCategorySheet(cats, catId, showCatSheet) }
    // The comparison sheet stays open while cmpPair is non-null; dismissing it clears only
    // cmpPair, and aiSqBytes keeps the last result.
    getCmpPair(cmpPair)?.let { cmp ->
        SheetDialog(onDismiss = { setCmpPair(cmpPair, null) }) {
            menuEditSheetContent(cmp, ctx, takePic, scope, cmpPair, uploading, aiBusy, pendingFile, aiSqBytes, imgPath, shotBmp)
        }
    }
}

// 上傳或 AI 處理中不啟動相機
private fun capture(
    ctx: Context, takePic: ManagedActivityResultLauncher<Uri, Boolean>, uploading: MutableState<Boolean>,
    aiBusy: MutableState<Boolean>, pendingFile: MutableState<File?>,
) {
    // This guard repeats the button enablement because a retake from the comparison sheet reaches
    // capture without going through those buttons.
    if (uploading.value || aiBusy.value) return
    val (f, uri) = newCameraFile(ctx)
    // Stored before launching so the TakePicture callback can find the file it asked the camera to
    // write.
    pendingFile.value = f
    try {
        // launch throws when no activity can handle the camera request; that is reported as a
        // toast instead of crashing.
        takePic.launch(uri)
    } catch (_: Exception) {
        ToastBus.show("無法開啟相機", "err")
    }
}

// 保存：以載入的 info 為底稿，疊上表單欄位
private fun saveMenuEdit(
    scope: CoroutineScope, info: MutableState<JsonObject?>, name: MutableState<String>, saving: MutableState<Boolean>,
    onSaved: () -> Unit, price: MutableState<String>, desc: MutableState<String>, catId: MutableIntState,
    supply: MutableIntState, imgPath: MutableState<String>, pickPrice: MutableState<String>,
) {
    // Without the loaded detail there is no base object, so saving returns without a message.
    val d = getInfo(info) ?: return
    // The check uses isBlank on the raw text, and the value sent is trimmed.
    if (getName(name).isBlank()) { ToastBus.show("商品名稱不能為空", "err"); return }
    // Set before launching, so the button switches to its busy label and disables in the same
    // frame as the tap.
    setSaving(saving, true)
    scope.launch {
        // The form values override keys in the loaded detail: a blank price becomes "0",
        // detail_img_url is always sent empty, and pick_up_price is added only when filled. For
        // example, name " Tea ", price "" and pickPrice "" send name "Tea", price "0" and no
        // pick_up_price.
        val ov = mapOf(
            "name" to getName(name).trim(), "price" to getPrice(price).ifBlank { "0" }, "description" to getDesc(desc),
            "menu_category_id" to getCatId(catId), "is_supply" to getSupply(supply), "img_url" to getImgPath(imgPath), "detail_img_url" to ""
        ) + (if (getPickPrice(pickPrice).isNotBlank()) mapOf("pick_up_price" to getPickPrice(pickPrice)) else emptyMap())
        // Errors from the save are shown through the callback; ok reports whether it succeeded.
        val ok = MenuRepo.save(d, ov) { msg -> ToastBus.show(msg, "err") }
        // Saving is reset on both outcomes; only success toasts and calls onSaved, which closes
        // the editor and reloads the list.
        setSaving(saving, false)
        if (ok) { ToastBus.show("已保存", "ok"); onSaved() }
    }
}

/**
 * -1 is the "all" selection read by MenuScreen.
 */
private fun selectAll(sel: MutableIntState) { sel.intValue = -1 }

private fun selectCat(i: Int, sel: MutableIntState) { sel.intValue = i }

// 商品列，按 id 作 key；點一列即開啟編輯
private fun catItems(shown: List<MenuItem>, editItem: MutableState<MenuItem?>, scope: LazyListScope) {
    // Rows are keyed by item id, so ids must be unique within shown, because LazyColumn rejects
    // duplicate keys; the click passes the tapped item as the one to edit.
    scope.items(shown, key = { it.id }) { m -> Box(Modifier.padding(vertical = 5.dp)) { MenuRow(m) { editItem.value = m } } }
    // A trailing spacer keeps the last card clear of the bottom edge.
    scope.item { Spacer(Modifier.height(24.dp)) }
}

/** 後端圖片的縮圖方塊，圖未到時是 slate100 底色。 */
@Composable
fun RemoteThumb(path: String, size: Dp) {
    // Always requests the thumbnail form of a relative path, since big is left false.
    Box(Modifier.size(size).clip(RoundedCornerShape(10.dp)).background(C.slate100)) { ServerImg(path, Modifier.matchParentSize()) }
}

/**
 * These accessors take the MutableState holder itself, not its value, so helpers outside the
 * composable read and write the same state objects MenuEditScreen observes.
 */
private fun getInfo(infoDelegate: MutableState<JsonObject?>) = infoDelegate.value

private fun setInfo(infoDelegate: MutableState<JsonObject?>, info: JsonObject?) {
    infoDelegate.value = info
}

private fun getLoadErr(loadErrDelegate: MutableState<String>) = loadErrDelegate.value

private fun setLoadErr(loadErrDelegate: MutableState<String>, s: String) {
    loadErrDelegate.value = s
}

private fun getSaving(savingDelegate: MutableState<Boolean>) = savingDelegate.value

private fun setSaving(savingDelegate: MutableState<Boolean>, saving: Boolean) {
    savingDelegate.value = saving
}

private fun getName(nameDelegate: MutableState<String>) = nameDelegate.value

private fun setName(nameDelegate: MutableState<String>, s: String) {
    nameDelegate.value = s
}

private fun getPrice(priceDelegate: MutableState<String>) = priceDelegate.value

private fun setPrice(priceDelegate: MutableState<String>, s: String) {
    priceDelegate.value = s
}

private fun getPickPrice(pickPriceDelegate: MutableState<String>) = pickPriceDelegate.value

private fun setPickPrice(pickPriceDelegate: MutableState<String>, s: String) {
    pickPriceDelegate.value = s
}

private fun getDesc(descDelegate: MutableState<String>) = descDelegate.value

private fun setDesc(descDelegate: MutableState<String>, s: String) {
    descDelegate.value = s
}

/**
 * The int states use intValue, which avoids boxing for category id and supply flag.
 */
private fun getCatId(catIdDelegate: MutableIntState) = catIdDelegate.intValue

private fun setCatId(catIdDelegate: MutableIntState, catId: Int) {
    catIdDelegate.intValue = catId
}

private fun getSupply(supplyDelegate: MutableIntState) = supplyDelegate.intValue

private fun setSupply(supplyDelegate: MutableIntState, supply: Int) {
    supplyDelegate.intValue = supply
}

private fun getImgPath(imgPathDelegate: MutableState<String>) = imgPathDelegate.value

private fun setImgPath(imgPathDelegate: MutableState<String>, s: String) {
    imgPathDelegate.value = s
}

private fun getShotBmp(shotBmpDelegate: MutableState<ImageBitmap?>) = shotBmpDelegate.value

private fun setShotBmp(shotBmpDelegate: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    shotBmpDelegate.value = bitmap
}

private fun getShotBytes(shotBytesDelegate: MutableState<ByteArray?>) = shotBytesDelegate.value

private fun setShotBytes(shotBytesDelegate: MutableState<ByteArray?>, bytes: ByteArray?) {
    shotBytesDelegate.value = bytes
}

private fun getUploading(uploadingDelegate: MutableState<Boolean>) = uploadingDelegate.value

private fun setUploading(uploadingDelegate: MutableState<Boolean>, uploading: Boolean) {
    uploadingDelegate.value = uploading
}

private fun getAiBusy(aiBusyDelegate: MutableState<Boolean>) = aiBusyDelegate.value

private fun setAiBusy(aiBusyDelegate: MutableState<Boolean>, aiBusy: Boolean) {
    aiBusyDelegate.value = aiBusy
}

private fun getAiStage(aiStageDelegate: MutableState<String>) = aiStageDelegate.value

private fun setAiStage(aiStageDelegate: MutableState<String>, s: String) {
    aiStageDelegate.value = s
}

private fun getAiSqBytes(aiSqBytesDelegate: MutableState<ByteArray?>) = aiSqBytesDelegate.value

private fun setAiSqBytes(aiSqBytesDelegate: MutableState<ByteArray?>, bytes: ByteArray?) {
    aiSqBytesDelegate.value = bytes
}

/**
 * A non-null pair (original, AI image) is what keeps the comparison sheet open.
 */
private fun getCmpPair(cmpPairDelegate: MutableState<Pair<ImageBitmap, ImageBitmap>?>) =
    cmpPairDelegate.value

private fun setCmpPair(
    cmpPairDelegate: MutableState<Pair<ImageBitmap, ImageBitmap>?>,
    pair: Pair<ImageBitmap, ImageBitmap>?
) {
    cmpPairDelegate.value = pair
}

private fun getShowCatSheet(showCatSheetDelegate: MutableState<Boolean>) =
    showCatSheetDelegate.value

private fun setShowCatSheet(showCatSheetDelegate: MutableState<Boolean>, show: Boolean) {
    showCatSheetDelegate.value = show
}

private fun getPendingFile(pendingFileDelegate: MutableState<File?>) = pendingFileDelegate.value

private fun setPendingFile(pendingFileDelegate: MutableState<File?>, file: File?) {
    pendingFileDelegate.value = file
}

// ────────────────── 上傳 AI 美化圖 ──────────────────
private fun uploadAiResult(
    scope: CoroutineScope,
    aiSqBytesDelegate: MutableState<ByteArray?>,
    uploadingDelegate: MutableState<Boolean>,
    imgPathDelegate: MutableState<String>,
    shotBmpDelegate: MutableState<ImageBitmap?>
) {
    // Without a pending AI result there is nothing to upload.
    val sq = getAiSqBytes(aiSqBytesDelegate) ?: return
    // The timestamp is taken at the tap, before the coroutine starts, and only names the uploaded
    // file.
    val ts = System.currentTimeMillis()
    scope.launch {
        setUploading(uploadingDelegate, true)
        // A non-Ok result, a non-200 code or a missing path all become "", which leads to the
        // generic failure toast; the server's message is not shown.
        val path = when (val r = Api.uploadImage(sq, "ai_sq_${ts}.jpg")) {
            is ApiResult.Ok -> if (r.code == 200) r.data?.str("path") ?: "" else ""
            else -> ""
        }
        // Cleared before applying the result so the buttons re-enable on either outcome.
        setUploading(uploadingDelegate, false)
        if (path.isNotEmpty()) {
            // Replacing imgPath makes the next save write the AI image as img_url.
            setImgPath(imgPathDelegate, path)
            // The preview switches to the AI image, but shotBytes still holds the original photo,
            // so a later AI press enhances the original again.
            BitmapFactory.decodeByteArray(sq, 0, sq.size)?.let {
                setShotBmp(shotBmpDelegate, it.asImageBitmap())
            }
            ToastBus.show("已採用 AI 美化圖", "ok")
        } else {
            ToastBus.show("美化圖保存失敗", "err")
        }
    }
}

/**
 * Content of the comparison sheet: the original on top and the AI image below, then three actions:
 * retake, keep the original, or upload and use the AI image. Every action first clears cmpPair,
 * which closes the sheet.
 */
@Composable
private fun ColumnScope.menuEditSheetContent(
    cmp: Pair<ImageBitmap, ImageBitmap>, context: Context, takePic: ManagedActivityResultLauncher<Uri, Boolean>,
    scope: CoroutineScope, cmpPair: MutableState<Pair<ImageBitmap, ImageBitmap>?>,
    uploading: MutableState<Boolean>, aiBusy: MutableState<Boolean>, pendingFile: MutableState<File?>,
    aiSqBytes: MutableState<ByteArray?>, imgPath: MutableState<String>, shotBmp: MutableState<ImageBitmap?>
) {
    Text("AI 美化對比", color = C.slate900, fontSize = 17.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(4.dp))
    Text("AI 只提升攝影質感、不改菜品；請核對菜品有無被改動，確認後才採用。不滿意可「重拍」或回去再點一次「AI 美化」重抽", color = C.slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    // cmp.first is the original and cmp.second the generated image, in the order runAi builds the
    // pair.
    Image(bitmap = cmp.first, contentDescription = "原圖", modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
    Spacer(Modifier.height(4.dp)); Text("原圖", modifier = Modifier.fillMaxWidth(), color = C.slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(10.dp))
    Image(bitmap = cmp.second, contentDescription = "AI 美化圖", modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
    Spacer(Modifier.height(4.dp)); Text("AI 美化圖（列表與詳情頁共用）", modifier = Modifier.fillMaxWidth(), color = C.blue600, fontSize = 11.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Weights 1, 1 and 1.4 make the accept button the widest of the three.
        Box(Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(10.dp)).background(C.slate100)
            .clickable { retake(cmpPair, context, takePic, uploading, aiBusy, pendingFile) }, contentAlignment = Alignment.Center) {
            Text("重拍", color = C.slate600, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.size(8.dp))
        Box(Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(10.dp)).background(C.slate100)
            .clickable { useOriginal(cmpPair) }, contentAlignment = Alignment.Center) {
            Text("用原圖", color = C.slate600, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.size(8.dp))
        Box(Modifier.weight(1.4f).height(42.dp).clip(RoundedCornerShape(10.dp)).background(C.blue600)
            .clickable { applyAiEnhance(cmpPair, scope, aiSqBytes, uploading, imgPath, shotBmp) }, contentAlignment = Alignment.Center) {
            Text("用 AI 美化圖", color = C.white, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
    }
}

// Photo-retake, keep-photo, apply-AI-result, sheet-dismiss and back handlers, plus the
// category picker sheet content, which lists the categories with the selected one highlighted.

private fun retake(
    cmpPair: MutableState<Pair<ImageBitmap, ImageBitmap>?>,
    ctx: Context,
    takePic: ManagedActivityResultLauncher<Uri, Boolean>,
    uploading: MutableState<Boolean>,
    aiBusy: MutableState<Boolean>,
    pendingFile: MutableState<File?>,
) {
    // The sheet is closed first; if capture then refuses because something is busy, the sheet
    // stays closed and no camera opens.
    cmpPair.value = null
    capture(ctx, takePic, uploading, aiBusy, pendingFile)
}

/**
 * Only closes the sheet: imgPath keeps the already uploaded original and aiSqBytes keeps the
 * unused result.
 */
private fun useOriginal(cmpPair: MutableState<Pair<ImageBitmap, ImageBitmap>?>) {
    cmpPair.value = null
    ToastBus.show("保持原圖", "ok")
}

private fun applyAiEnhance(
    cmpPair: MutableState<Pair<ImageBitmap, ImageBitmap>?>,
    scope: CoroutineScope,
    aiSqBytes: MutableState<ByteArray?>,
    uploading: MutableState<Boolean>,
    imgPath: MutableState<String>,
    shotBmp: MutableState<ImageBitmap?>,
) {
    // Closing the sheet before the upload starts means progress is shown on the image card's
    // overlay, not in the sheet.
    cmpPair.value = null
    uploadAiResult(scope, aiSqBytes, uploading, imgPath, shotBmp)
}

private fun dismissCatSheet(showCatSheet: MutableState<Boolean>) {
    showCatSheet.value = false
}

/**
 * onBack clears the edited item in MenuScreen, which removes the editor and discards its unsaved
 * remembered state.
 */
private fun goBack(onBack: () -> Unit) {
    onBack()
}

@Composable
private fun ColumnScope.MenuEditCategorySheet(
    cats: List<MenuCat>,
    catId: MutableIntState,
    showCatSheet: MutableState<Boolean>,
) {
    // An empty category list leaves only this title in the sheet.
    Text("選擇分類", color = C.slate900, fontSize = 17.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(10.dp))
    cats.forEach { c ->
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(if (c.id == catId.intValue) C.blue50 else C.white)
                .clickable { catId.intValue = c.id; showCatSheet.value = false }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(c.name, Modifier.weight(1f),
                color = if (c.id == catId.intValue) C.blue700 else C.slate800,
                fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The check mark and highlight follow catId, so the current category is marked even
            // when it was set from the loaded detail.
            if (c.id == catId.intValue) Text("✓", color = C.blue600, fontWeight = FontWeight.Black)
        }
    }
}

// Image card of the item editor: preview (fresh shot, server image or placeholder), busy overlay and the three image actions.
@Composable
private fun ColumnScope.MenuEditImageCard(
    shotBmp: ImageBitmap?, imgPath: String, uploading: Boolean, aiBusy: Boolean, aiStage: String,
    pickPic: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    capture: () -> Unit, beautify: () -> Unit
) {
    Text("商品圖片", color = C.slate600, fontSize = 13.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(8.dp))
    Box(Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(14.dp)).background(C.slate100), contentAlignment = Alignment.Center) {
        // A freshly taken or picked bitmap wins over the server image, which is loaded at full
        // size here, and the text placeholder shows only when neither exists.
        if (shotBmp != null) Image(shotBmp, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        else if (imgPath.isNotBlank()) ServerImg(imgPath, Modifier.matchParentSize(), true)
        else Text("暫無圖片", color = C.slate400, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // Semi-transparent overlay while uploading or generating
        if (uploading || aiBusy) {
            // The 65% white overlay covers whichever preview is showing, rather than replacing it.
            Box(Modifier.matchParentSize().background(C.white.copy(alpha = 0.65f)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(Modifier.size(30.dp), color = C.blue600, strokeWidth = 3.dp)
                    Spacer(Modifier.height(8.dp))
                    // When both flags are set the AI text wins; an empty stage label falls back to
                    // a generic one.
                    Text(if (aiBusy) aiStage.ifEmpty { "AI 美化生成中…" } else "上傳中…", color = C.blue700, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    Row {
        // All three buttons share the same enablement, so at most one upload or AI run is started
        // from here at a time.
        Btn("📷 拍一張", { capture() }, Modifier.weight(1f), C.slate800, enabled = !uploading && !aiBusy)
        Spacer(Modifier.size(8.dp))
        // ImageOnly limits the system picker to images.
        Btn("🖼 相冊", { pickPic.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, Modifier.weight(1f), C.slate800, enabled = !uploading && !aiBusy)
        Spacer(Modifier.size(8.dp))
        Btn(if (aiBusy) "AI 生成中…" else "✨ AI 美化", { beautify() }, Modifier.weight(1.2f), C.blue600, enabled = !uploading && !aiBusy)
    }
}

// Card content of the menu edit screen: product name, category, prices,
// description and supply-status fields.
@Composable
private fun MenuEditFields(
    nameDelegate: MutableState<String>,
    showCatSheetDelegate: MutableState<Boolean>,
    cats: List<MenuCat>,
    catIdDelegate: MutableIntState,
    priceDelegate: MutableState<String>,
    pickPriceDelegate: MutableState<String>,
    descDelegate: MutableState<String>,
    supplyDelegate: MutableIntState,
    cardBox: ColumnScope,
) {
    Text("名稱", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
    Spacer(Modifier.height(6.dp))
    Field(getName(nameDelegate), {
        onNameChange(
            nameDelegate,
            it
        )
    }, "商品名稱",)
    Spacer(Modifier.height(12.dp))
    Text("分類", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
    Spacer(Modifier.height(6.dp))
    Box(Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(12.dp)).background(C.slate50).border(1.5.dp, C.slate200, RoundedCornerShape(12.dp)).clickable {
        onShowCatSheetOpen(
            showCatSheetDelegate
        )
    }.padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
        // An id not found in cats (including an empty list) shows the "choose category"
        // placeholder.
        val catName = cats.firstOrNull { it.id == getCatId(catIdDelegate) }?.name ?: "選擇分類"

        Text(catName, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = C.slate900)
    }
    Spacer(Modifier.height(12.dp))
    Row {
        Column(Modifier.weight(1f)) {
            Text("價格（堂食）", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
            Spacer(Modifier.height(6.dp))
            Field(getPrice(priceDelegate), {
                onPriceChange(
                    priceDelegate,
                    it
                )
            }, "0.00", numeric = true)
        }
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text("外賣自取價", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
            Spacer(Modifier.height(6.dp))
            Field(getPickPrice(pickPriceDelegate), {
                onPickPriceChange(
                    pickPriceDelegate,
                    it
                )
            }, "留空＝原值", numeric = true)
        }
    }
    Spacer(Modifier.height(12.dp))
    Text("描述", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
    Spacer(Modifier.height(6.dp))
    Field(getDesc(descDelegate), {
        onDescChange(
            descDelegate,
            it
        )
    }, "口味／份量介紹（可留空）", singleLine = false, heightDp = 76)
    Spacer(Modifier.height(12.dp))
    Text("供應狀態", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
    Spacer(Modifier.height(6.dp))
    Row {
        // Only 1 and 0 are offered; any other stored value highlights neither option until one is
        // tapped.
        listOf(1 to "有貨", 0 to "售罄（估清）").forEach { (v, label) ->
            val on = getSupply(supplyDelegate) == v
            Box(
                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (on) C.blue50 else C.slate50)
                    .border(
                        1.5.dp,
                        if (on) C.blue600 else C.slate200,
                        RoundedCornerShape(12.dp)
                    )
                    .clickable {
                        onSupplyChange(
                            v,
                            supplyDelegate
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    color = if (on) C.blue700 else C.slate500
                )
            }
            // A spacer follows every option, including the last, so the right-hand option ends
            // 10dp short of the edge.
            Spacer(Modifier.size(10.dp))
        }
    }
}

// Small event handlers and restart wrappers used by the menu screens. They forward to the
// state setters, composables and save function declared elsewhere in MenuScreenKt.

private fun onShowCatSheetOpen(showCatSheetDelegate: MutableState<Boolean>) {
    // Opening is the only change here; the sheet closes through its own dismiss or a category tap.
    setShowCatSheet(showCatSheetDelegate, true)
}

private fun onNameChange(nameDelegate: MutableState<String>, text: String) {
    setName(nameDelegate, text)
}

private fun onPriceChange(priceDelegate: MutableState<String>, text: String) {
    setPrice(priceDelegate, text)
}

private fun onDescChange(descDelegate: MutableState<String>, text: String) {
    setDesc(descDelegate, text)
}

private fun onPickPriceChange(pickPriceDelegate: MutableState<String>, text: String) {
    setPickPrice(pickPriceDelegate, text)
}

/**
 * The value comes first, the reverse of the setter's argument order.
 */
private fun onSupplyChange(value: Int, supplyDelegate: MutableIntState) {
    setSupply(supplyDelegate, value)
}

   private fun onSave(
        scope: CoroutineScope,
        infoDelegate: MutableState<JsonObject?>,
        nameDelegate: MutableState<String>,
        savingDelegate: MutableState<Boolean>,
        onSaved: () -> Unit,
        priceDelegate: MutableState<String>,
        descDelegate: MutableState<String>,
        catIdDelegate: MutableIntState,
        supplyDelegate: MutableIntState,
        imgPathDelegate: MutableState<String>,
        pickPriceDelegate: MutableState<String>,
   ) {
    // Forwards every holder in saveMenuEdit's parameter order; swapping two same-typed holders
    // here would compile and silently save the wrong fields.
    saveMenuEdit(
        scope, infoDelegate, nameDelegate, savingDelegate, onSaved, priceDelegate,
        descDelegate, catIdDelegate, supplyDelegate, imgPathDelegate, pickPriceDelegate,
    )
}

/**
 * These wrappers forward their arguments unchanged to the composables they name.
 */
@Composable
private fun catChipRestart(name: String, on: Boolean, count: Int, onClick: () -> Unit) { CatChip(name, on, count, onClick) }

@Composable
private fun serverImgRestart(path: String, modifier: Modifier, big: Boolean) { ServerImg(path, modifier, big) }

@Composable
private fun menuScreenRestart() { MenuScreen() }

@Composable
private fun menuScreenRestartAlt() { MenuScreen() }

@Composable
private fun menuRowRestart(item: MenuItem, onClick: () -> Unit) { MenuRow(item, onClick) }

@Composable
private fun menuEditScreenRestart(item: MenuItem, cats: List<MenuCat>, onBack: () -> Unit, onSaved: () -> Unit) { MenuEditScreen(item, cats, onBack, onSaved) }
