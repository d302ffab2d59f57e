package net.dalrivik.assistant

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These getter and setter pairs only read or write the Compose state holder passed in; the caller
 * owns the state and recomposes on each write.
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
    // Nothing happens without AI bytes: no upload starts and the uploading flag is never set.
    val sq = getAiSqBytes(aiSqBytesDelegate) ?: return
    // The timestamp is taken before launching, so the file name reflects when the user chose to
    // apply the result, e.g. "ai_sq_1700000000000.jpg".
    val ts = System.currentTimeMillis()
    scope.launch {
        setUploading(uploadingDelegate, true)
        // Any failure collapses to an empty path: a non-Ok result, a code other than 200, missing
        // data or a missing "path" field.
        val path = when (val r = Api.uploadImage(sq, "ai_sq_${ts}.jpg")) {
            is ApiResult.Ok -> if (r.code == 200) r.data?.str("path") ?: "" else ""
            else -> ""
        }
        // The flag is cleared before the result is checked, so it resets on success and failure
        // alike; if uploadImage throws, this line is skipped and the flag stays true.
        setUploading(uploadingDelegate, false)
        // The image path and preview change only after the server returns a path, so a failed
        // upload leaves the earlier image in place.
        if (path.isNotEmpty()) {
            setImgPath(imgPathDelegate, path)
            // The preview is rebuilt from the same bytes that were uploaded. If decoding yields
            // null, the path is still updated and the old preview stays, so path and preview can
            // disagree.
            BitmapFactory.decodeByteArray(sq, 0, sq.size)?.let {
                setShotBmp(shotBmpDelegate, it.asImageBitmap())
            }
            ToastBus.show("已採用 AI 美化圖", "ok")
        } else {
            ToastBus.show("美化圖保存失敗", "err")
        }
    }
}
