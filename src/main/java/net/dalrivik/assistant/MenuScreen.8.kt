package net.dalrivik.assistant

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        // A fresh shot takes precedence over the stored server image, so a just-taken photo is
        // previewed before it has been uploaded; the placeholder text shows only when both are
        // absent.
        if (shotBmp != null) Image(shotBmp, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        else if (imgPath.isNotBlank()) ServerImg(imgPath, Modifier.matchParentSize(), true)
        else Text("暫無圖片", color = C.slate400, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // Semi-transparent overlay while uploading or generating
        if (uploading || aiBusy) {
            // The overlay is drawn after the preview inside the same Box, so it sits on top and
            // dims the image at 65 percent white.
            Box(Modifier.matchParentSize().background(C.white.copy(alpha = 0.65f)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(Modifier.size(30.dp), color = C.blue600, strokeWidth = 3.dp)
                    Spacer(Modifier.height(8.dp))
                    // While generating, the caller's stage text is shown; an empty stage falls
                    // back to a generic generating label, and the AI label wins over the upload
                    // label when both flags are set.
                    Text(if (aiBusy) aiStage.ifEmpty { "AI 美化生成中…" } else "上傳中…", color = C.blue700, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    Row {
        // All three actions share one guard, disabled while uploading or generating, so a new
        // image cannot be started while another is still in flight.
        Btn("📷 拍一張", { capture() }, Modifier.weight(1f), C.slate800, enabled = !uploading && !aiBusy, bold = true)
        Spacer(Modifier.size(8.dp))
        Btn("🖼 相冊", { pickPic.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, Modifier.weight(1f), C.slate800, enabled = !uploading && !aiBusy, bold = true)
        Spacer(Modifier.size(8.dp))
        // The wider weight leaves room for the longer AI label.
        Btn(if (aiBusy) "AI 生成中…" else "✨ AI 美化", { beautify() }, Modifier.weight(1.2f), C.blue600, enabled = !uploading && !aiBusy, bold = true)
    }
}
