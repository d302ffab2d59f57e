/*
 * Compresses a photo file to JPEG bytes, uploads it, and appends the returned path to a shared
 * list capped at three, while a shared flag marks the upload in progress.
 */
package net.dalrivik.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/** ScrapScreen 的照片附加：壓縮 [file] 後上傳，成功把圖片路徑加到 [photos]（上限 3 張）。
 * [uploading] 在整個過程中為 true，結束（含失敗）時清回 false。 */
suspend fun uploadScrapPhoto(
    file: File,
    photos: SnapshotStateList<String>,
    uploading: MutableState<Boolean>
) {
    uploading.value = true
    val bytes = compressJpeg(file.absolutePath)
    if (bytes == null) {
        ToastBus.show("無法讀取照片，請重拍", "err"); uploading.value = false; return
    }
    val r = Api.uploadImage(bytes, file.name)
    if (r is ApiResult.Ok && r.code == 200) {
        val path = r.data.str("path")
        // An upload that succeeds is dropped without notice when its path is empty or three photos
        // are already held.
        if (path.isNotEmpty() && photos.size < 3) photos.add(path)
    } else {
        ToastBus.show(if (r is ApiResult.Ok) r.msg.ifEmpty { "照片上傳失敗" } else "照片上傳失敗", "err")
    }
    uploading.value = false
}
