package net.dalrivik.assistant

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Bottom-sheet body comparing the original photo (cmp.first) with the AI-enhanced one
 * (cmp.second). It only shows the two and routes the three button choices to retake, useOriginal
 * and applyAiEnhance; all state changes happen there through the MutableState holders passed in.
 */
@Composable
private fun ColumnScope.menuEditSheetContent(
    cmp: Pair<ImageBitmap, ImageBitmap>, context: Context, takePic: ManagedActivityResultLauncher<Uri, Boolean>,
    scope: CoroutineScope, cmpPair: MutableState<Pair<ImageBitmap, ImageBitmap>?>,
    uploading: MutableState<Boolean>, aiBusy: MutableState<Boolean>, pendingFile: MutableState<File?>,
    aiSqBytes: MutableState<ByteArray?>, imgPath: MutableState<String?>, shotBmp: MutableState<Bitmap?>
) {
    Text("AI 美化對比", color = C.slate900, fontSize = 17.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(4.dp))
    // The hint tells the user to check that no dish was altered before accepting, because
    // accepting the AI image is the only way it is adopted; nothing here applies it automatically.
    Text("AI 只提升攝影質感、不改菜品；請核對菜品有無被改動，確認後才採用。不滿意可「重拍」或回去再點一次「AI 美化」重抽", color = C.slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    // Both images use a fixed 150dp height with Crop, so differently sized bitmaps are shown at
    // the same framing for a side-by-side check, with edges possibly cut off.
    Image(bitmap = cmp.first, contentDescription = "原圖", modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
    Spacer(Modifier.height(4.dp)); Text("原圖", modifier = Modifier.fillMaxWidth(), color = C.slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(10.dp))
    Image(bitmap = cmp.second, contentDescription = "AI 美化圖", modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
    // The label states that the AI image, once chosen, is shared by the list and the detail page.
    Spacer(Modifier.height(4.dp)); Text("AI 美化圖（列表與詳情頁共用）", modifier = Modifier.fillMaxWidth(), color = C.blue600, fontSize = 11.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
    Spacer(Modifier.height(16.dp))
    // The two secondary buttons take weight 1 each and the primary action 1.4, so "用 AI 美化圖" is
    // the widest and stands out in blue.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Retake gets the camera launcher and clears through the uploading, aiBusy and pendingFile
        // holders it is given.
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
