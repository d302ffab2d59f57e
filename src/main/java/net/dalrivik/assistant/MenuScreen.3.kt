package net.dalrivik.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One menu row inside a card: thumbnail, name, price, status tags and a chevron.
@Composable private fun MenuRow(m: MenuItem, onClick: () -> Unit) {
    CardBox {
        // gap-3(12dp)
        Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
            // 縮圖 w-16 h-16 rounded-lg — 有圖才顯示，無圖保留色塊
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(C.Slate100)) {
                // A blank URL loads nothing, leaving the Slate100 box as a 64dp placeholder so
                // rows keep equal height.
                if (m.imgUrl.isNotBlank()) ServerImg(m.imgUrl, Modifier.matchParentSize())
            }
            Spacer(Modifier.size(12.dp))
            // Weight 1f lets the text column take the remaining width, keeping the chevron at the
            // right edge; long names ellipsize on one line.
            Column(Modifier.weight(1f)) {
                Text(m.name, fontSize = 15.sp, fontWeight = FontWeight.Black, color = C.Slate900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text("$" + qty(m.price), fontSize = 14.sp, fontWeight = FontWeight.Black, color = C.Amber600)
                // Tags are gathered as composable lambdas and invoked later, so the list can be
                // tested for emptiness before any layout is emitted. Order sets display order:
                // sold out, hidden, then has-spec.
                val tags = buildList<@Composable () -> Unit> {
                    // Only an isSupply value of exactly 0 shows the sold-out tag; any other value
                    // shows none.
                    if (m.isSupply == 0) add({ Tag("售罄", C.Orange100, C.Orange600) })
                    if (m.isHidden == 1) add({ Tag("已隱藏", C.Slate100, C.Slate500) })
                    if (m.hasSpec) add({ Tag("有規格", C.Blue100, C.Blue700) })
                }
                // The tag row and the 5dp spacer above it appear only when at least one tag
                // applies, so a plain item keeps no empty gap under its price.
                if (tags.isNotEmpty()) {
                    Spacer(Modifier.height(5.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { tags.forEach { it() } }
                }
            }
            Text("›", fontSize = 20.sp, fontWeight = FontWeight.Black, color = C.Slate300)
        }
    }
}
