/*
 * Shows the stocktake screen: a list of material rows that can be filtered by name or by the low
 * flag, with a dialog for entering a counted quantity for one row. On first composition, reload
 * fetches the rows into list and may preselect the row whose id equals targetId. The visible rows
 * are derived again on every recomposition from list, keyword and onlyLow. Tapping a row's button
 * sets target, which shows the dialog; its OK button checks the input and launches
 * submitStocktake, handing it the busy, target, loading and list states.
 */
package net.dalrivik.assistant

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun StocktakeScreen(targetId: Int, onConsumeTarget: () -> Unit) {
    // Holds the last non-null fetch result; a null result from MaterialRepo leaves the previous
    // rows in place.
    val list = remember { mutableStateOf<List<MaterialRow>>(emptyList()) }
    // Starts true so the loading box shows before the first fetch finishes.
    val loading = remember { mutableStateOf(true) }
    val keyword = remember { mutableStateOf("") }
    val onlyLow = remember { mutableStateOf(false) }
    // Any non-null value shows the dialog for that row; dismissing sets it back to null.
    val target = remember { mutableStateOf<MaterialRow?>(null) }
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once when the screen enters composition; a later change of
    // targetId does not fetch again.
    LaunchedEffect(Unit) {
        // Runs only when the fetch returns rows. Example: with targetId 7 and a row whose id is 7,
        // the dialog opens for that row with empty input. onConsumeTarget is called after any
        // successful load, even when no row matches or targetId is 0.
        reload(scope, loading, list) { all ->
            if (targetId > 0) all.firstOrNull { it.id == targetId }?.let {
                target.value = it
                input.value = ""
            }
            onConsumeTarget()
        }
    }

    // The blank check uses the raw keyword, but matching uses the trimmed keyword and is
    // case-sensitive. For example, " flour " matches a row named "Rye flour".
    val shown = list.value.filter {
        (keyword.value.isBlank() || it.name.contains(keyword.value.trim())) &&
            (!onlyLow.value || it.low)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("庫存盤點", color = C.Slate900, fontSize = 20.sp,
                    fontWeight = FontWeight.Black)
                Text("按實數修正，差額自動寫入流水", color = C.Slate500,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // 只看缺料快速篩選
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (onlyLow.value) C.Red100 else C.Slate100)
                    .clickable { onlyLow.value = !onlyLow.value }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("只看缺料", color = if (onlyLow.value) C.Red700 else C.Slate700,
                    fontSize = 13.sp, fontWeight = FontWeight.Black)
            }
        }

        Field(keyword.value, { keyword.value = it }, "搜尋原料名稱")
        Spacer(Modifier.height(12.dp))

        LoadingBox(loading.value)
        // With no filter active, an empty result means no rows were fetched; otherwise the filters
        // removed every row, so a different message is shown.
        if (!loading.value && shown.isEmpty()) {
            EmptyBox(if (keyword.value.isBlank() && !onlyLow.value)
                "尚未錄入任何原料，請先在電腦端「原料庫存」建料"
            else "無符合條件的原料")
        }

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by id, so LazyColumn needs every id in shown to be unique.
            items(shown, key = { it.id }) { m ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    elevation = CardDefaults.cardElevation(if (m.low) 3.dp else 1.dp)) {
                    Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(m.name, color = C.Slate900, fontSize = 15.sp,
                                fontWeight = FontWeight.Black, maxLines = 2,
                                overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("帳面：", color = C.Slate500, fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold)
                                val qtyColor: Color = if (m.low) C.Red700 else C.Green700
                                Text(qty(m.quantity) + " " + m.unit, color = qtyColor,
                                    fontSize = 15.sp, fontWeight = FontWeight.Black)
                                // The threshold text appears only on low rows.
                                if (m.low) {
                                    Spacer(Modifier.width(8.dp))
                                    Text("警戒 ≤ " + qty(m.minStock), color = C.Red600,
                                        fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            if (m.note.isNotBlank()) {
                                Text(m.note, color = C.Slate400, fontSize = 11.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        Spacer(Modifier.width(10.dp))
                        // Clears input so a value typed for an earlier row does not carry over
                        // into this dialog.
                        Btn("盤點", {
                            target.value = m
                            input.value = ""
                        }, Modifier.width(84.dp), C.Indigo600, C.White, small = false)
                    }
                }
            }
            // Blank space after the last card, so it can be scrolled up above the bottom edge.
            item { Spacer(Modifier.height(100.dp)) }
        }
    }

    // The dialog is composed after the Column, so it appears over the list while target is set.
    target.value?.let { m ->
        InputDialog(
            title = "盤點・" + m.name,
            subtitle = "當前帳面庫存：" + qty(m.quantity) + " " + m.unit +
                "（輸入實數即修正差額）",
            value = input.value,
            onValueChange = { input.value = it },
            busy = busy.value,
            onOk = {
                val v = input.value.trim().toDoubleOrNull()
                if (v == null || v < 0) {
                    ToastBus.show("請輸入有效數量", "warn")
                } else {
                    // Busy is set before the coroutine starts, so the dialog receives the busy
                    // state on the next recomposition.
                    busy.value = true
                    // The scope comes from rememberCoroutineScope, so this work is cancelled if
                    // the screen leaves composition.
                    scope.launch {
                        // 寫入盤點結果，成功後關閉對話框並重新載入
                        submitStocktake(m, v, busy, target, scope, loading, list)
                    }
                }
            },
            onDismiss = { target.value = null },
        )
    }
}

/**
 * Fetches all material rows in the given scope and stores them in list. The optional callback
 * receives the same rows, but only after a successful fetch.
 */
fun reload(scope: CoroutineScope, loading: MutableState<Boolean>,
    list: MutableState<List<MaterialRow>>,
    then: ((List<MaterialRow>) -> Unit)? = null) {
    scope.launch {
        loading.value = true
        // A callback that clears loading is also passed to fetchAll.
        val all = MaterialRepo.fetchAll { loading.value = false }
        // Loading is cleared after the fetch returns, whether or not it produced rows.
        loading.value = false
        // A null result skips both the list update and the callback.
        if (all != null) {
            list.value = all
            then?.invoke(all)
        }
    }
}
