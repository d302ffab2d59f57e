package net.dalrivik.assistant

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Photo-retake, keep-photo, apply-AI-result, sheet-dismiss and back handlers, plus the
// category picker sheet content, which lists the categories with the selected one highlighted.
// Functions used here but declared elsewhere in this file:
//   fun capture(ctx: Context, takePic: ManagedActivityResultLauncher<String, Boolean>, uploading: MutableState<Boolean>, aiBusy: MutableState<Boolean>, pendingFile: MutableState<String?>)
//   fun uploadAiResult(scope: CoroutineScope, aiSqBytes: MutableState<ByteArray?>, uploading: MutableState<Boolean>, imgPath: MutableState<String?>, shotBmp: MutableState<ImageBitmap?>)

private fun retakePhoto(
    cmpPair: MutableState<Pair<ImageBitmap, ImageBitmap>?>,
    ctx: Context,
    takePic: ManagedActivityResultLauncher<String, Boolean>,
    uploading: MutableState<Boolean>,
    aiBusy: MutableState<Boolean>,
    pendingFile: MutableState<String?>,
) {
    // Clearing the comparison pair first closes the original-versus-AI view before a new capture
    // starts, so a stale pair is never shown over the next photo.
    cmpPair.value = null
    capture(ctx, takePic, uploading, aiBusy, pendingFile)
}

/**
 * Keeping the original only drops the comparison pair; the AI bytes are not uploaded and the
 * current photo state is left as it is.
 */
private fun keepOriginalPhoto(cmpPair: MutableState<Pair<ImageBitmap, ImageBitmap>?>) {
    cmpPair.value = null
    ToastBus.show("保持原圖", "ok")
}

private fun applyAiResult(
    cmpPair: MutableState<Pair<ImageBitmap, ImageBitmap>?>,
    scope: CoroutineScope,
    aiSqBytes: MutableState<ByteArray?>,
    uploading: MutableState<Boolean>,
    imgPath: MutableState<String?>,
    shotBmp: MutableState<ImageBitmap?>,
) {
    // The pair is cleared before the upload is launched, so the comparison view closes at once
    // instead of staying up while the upload runs.
    cmpPair.value = null
    uploadAiResult(scope, aiSqBytes, uploading, imgPath, shotBmp)
}

private fun dismissCatSheet(showCatSheet: MutableState<Boolean>) {
    showCatSheet.value = false
}

private fun goBack(onBack: () -> Unit) {
    onBack()
}

@Composable
private fun ColumnScope.MenuEditCategorySheet(
    cats: List<MenuCat>,
    catId: MutableIntState,
    showCatSheet: MutableState<Boolean>,
) {
    Text("選擇分類", color = C.slate900, fontSize = 17.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(10.dp))
    // An empty category list renders only the title, and no selection can be made. Selection is
    // matched by id, so two categories sharing an id would both show as selected.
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
            // The check mark appears only on the row whose id equals the current catId.
            if (c.id == catId.intValue) Text("✓", color = C.blue600, fontWeight = FontWeight.Black)
        }
    }
}
