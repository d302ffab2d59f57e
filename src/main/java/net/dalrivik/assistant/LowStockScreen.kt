/*
 * Shows the materials whose stock is flagged low, each with a red fill bar and buttons that hand
 * the material's id to the stocktake or purchase callbacks. A LaunchedEffect keyed on a tick
 * counter loads every material from MaterialRepo and keeps only rows with `low` set. The refresh
 * button bumps that counter, which restarts the effect and reloads the list. The loading flag
 * drives the spinner and keeps the empty message hidden until a fetch finishes.
 */
package net.dalrivik.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// 缺料原料
// ---------------------------------------------------------------------------

@Composable
fun LowStockScreen(onStocktake: (Int) -> Unit, onPurchase: (Int) -> Unit) {
    // Holds only the filtered low rows; it starts empty, so nothing is listed before the first
    // fetch returns.
    var list by remember { mutableStateOf<List<MaterialRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Serves only as the effect key; its value is never read otherwise.
    var tick by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Reloads whenever the refresh button bumps the tick
    LaunchedEffect(tick) {
        loading = true
        // The callback passed to fetchAll also clears loading, so the spinner can stop before the
        // call returns.
        val all = MaterialRepo.fetchAll { loading = false }
        loading = false
        // A null result keeps the previous list on screen instead of clearing it.
        if (all != null) list = all.filter { it.low }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("缺料原料", color = C.Slate900, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Text("庫存已低於預警閾值，請及時補貨",
                    color = C.Slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // Incrementing tick restarts the effect; a reload still in flight is cancelled when
            // the key changes.
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).background(C.Slate100)
                    .clickable { tick++ }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("刷新", color = C.Slate700, fontSize = 13.sp, fontWeight = FontWeight.Black)
            }
        }

        LoadingBox(loading)
        // The message appears only after a fetch has finished and no low rows remain, not during
        // the initial load.
        if (!loading && list.isEmpty()) EmptyBox("目前沒有缺料原料 ✓")

        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by id, so Compose keeps each row's identity across reloads.
            items(list, key = { it.id }) { i ->
                val pct = if (i.minStock > 0) (i.quantity.toFloat() / (i.minStock * 2).toFloat()).coerceIn(0.05f, 1f) else 0.05f
                CardBox(Modifier.padding(bottom = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(i.name, color = C.Slate800, fontSize = 14.sp, fontWeight = FontWeight.Black)
                            Text("庫存 ${qty(i.quantity)} / 預警 ${qty(i.minStock)}",
                                color = C.Red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(8.dp))
                        Row {
                            // Both buttons only forward the row id; what happens next is up to the
                            // caller.
                            Btn("盤點", { onStocktake(i.id) }, bg = C.AmberSoft, fg = C.Amber, small = true)
                            Spacer(Modifier.width(6.dp))
                            Btn("補貨", { onPurchase(i.id) }, bg = C.BlueSoft, fg = C.Blue, small = true)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(999.dp)).background(C.Slate100)) {
                        // The fill is quantity divided by twice minStock, clamped to 0.05–1. For
                        // example, quantity 3 with minStock 10 gives 3/20 = 0.15. A minStock of 0
                        // falls back to a 0.05 sliver, which avoids dividing by zero.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(pct).background(C.Red))
                    }
                }
            }
            // Trailing space so the last card does not sit flush against the bottom edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
