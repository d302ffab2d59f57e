package net.dalrivik.assistant

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MenuEditScreen(key: String, back: () -> Unit) {
    val scope: CoroutineScope = rememberCoroutineScope()
    val uploading = remember { mutableStateOf(false) }; val shotBytes = remember { mutableStateOf<ByteArray?>(null) }; val aiBusy = remember { mutableStateOf(false) }; val imgPath = remember { mutableStateOf("") }; val aiStage = remember { mutableStateOf("") }; val aiSqBytes = remember { mutableStateOf<ByteArray?>(null) }; val cmpPair = remember { mutableStateOf<Pair<ImageBitmap, ImageBitmap>?>(null) }

    // 生成美化圖，保存生成結果並準備原圖/生成圖對比
    suspend fun runAi(src: ByteArray) { aiBusy.value = true
        try { aiStage.value = "AI 生成中（約 10–30 秒）…"; val sq = AiEngine.enhance(src)
            // A result that cannot be decoded counts as a failure: it goes to the error toast and
            // nothing is stored.
            val sqBmp = BitmapFactory.decodeByteArray(sq, 0, sq.size)?.asImageBitmap() ?: throw AiEngine.AiFail("生成圖解碼失敗")
            // If the original fails to decode, the generated image stands in for it, so the
            // comparison still shows rather than failing.
            val origBmp = BitmapFactory.decodeByteArray(src, 0, src.size)?.asImageBitmap() ?: sqBmp
            aiSqBytes.value = sq; cmpPair.value = origBmp to sqBmp
        } catch (e: Exception) { ToastBus.show(e.message ?: "AI 美化失敗", "err") }; aiBusy.value = false; aiStage.value = "" }
    // AI 美化入口：有快拍就用快拍；否則讀取當前圖片再美化；都沒有則提示先拍照
    fun beautify() {
        // Beautify is ignored while generation or an upload is running, so two jobs never overlap.
        if (!aiBusy.value && !uploading.value) { val b = shotBytes.value
            when { b != null -> { scope.launch { runAi(b) }; Unit }
                   // The path is fetched and cached in shotBytes first, so a later beautify reuses
                   // those bytes without fetching again; aiBusy covers the fetch so a second tap
                   // is ignored meanwhile.
                   imgPath.value.isNotEmpty() -> { scope.launch { aiBusy.value = true; val fb = fetchBytes(imgPath.value); aiBusy.value = false; if (fb != null) { shotBytes.value = fb; runAi(fb) } else ToastBus.show("讀取當前圖片失敗，可改拍一張", "err") }; Unit }
                   else -> { ToastBus.show("請先拍一張菜品照", "warn"); Unit } } } }
}
