package net.dalrivik.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Menu list with category chips; tapping an item opens the editor, saving reloads the list.
@Composable
fun MenuScreen() {
    val cats = remember { mutableStateOf<List<MenuCat>?>(null) }
    val loading = remember { mutableStateOf(true) }
    // -1 selects the "全部" chip; any other value is an index into the loaded category list.
    val sel = remember { mutableIntStateOf(-1) }
    val editItem = remember { mutableStateOf<MenuItem?>(null) }
    val reloadKey = remember { mutableIntStateOf(0) }

    // Bumping reloadKey after a save restarts this effect, so the list is fetched again; a failed
    // fetch is reported through ToastBus.
    LaunchedEffect(reloadKey.intValue) {
        loading.value = true
        cats.value = MenuRepo.fetchCats { ToastBus.show(it, "err") }
        loading.value = false
    }

    val edit = editItem.value
    if (edit != null) {
        MenuEditScreen(
            item = edit,
            cats = cats.value ?: emptyList(),
            onBack = { editItem.value = null },
            onSaved = { editItem.value = null; reloadKey.intValue++ }
        )
        // While an item is being edited the editor replaces the whole list screen, so nothing
        // below is composed.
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
            // The spinner shows only before the first result; on a reload the old categories stay
            // visible while loading is true.
            loading.value && all == null -> LoadingBox(true)
            all.isNullOrEmpty() -> EmptyBox("暫無商品")
            else -> {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The "全部" chip's count is the total number of items across all categories,
                    // e.g. categories of 3 and 5 items give 8.
                    CatChip("全部", sel.value == -1, all.sumOf { it.items.size }) { selectAll(sel) }
                    all.forEachIndexed { i, c ->
                        CatChip(c.name, sel.value == i, c.items.size) { selectCat(i, sel) }
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Index -1 means "all": every category's items are flattened in category order;
                // otherwise only the selected category's list is shown.
                val shown = if (sel.value < 0) all.flatMap { it.items } else all[sel.value].items
                // weight(1f) gives the list the height left over below the hint box and the chip
                // row.
                LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp)) {
                    catItems(shown, editItem, this)
                }
            }
        }
    }
}
