/*
 * Shows a browsable menu. MenuScreen loads categories from MenuRepo when first composed and again
 * each time reloadTick changes. It keeps the selected category index and the item being edited in
 * local state, and passes both to a header, a chip row and a lazy item list. Tapping a row sets
 * editItem, which composes MenuEditScreen. Going back clears editItem, and saving also bumps
 * reloadTick so the categories are fetched again.
 */
package net.dalrivik.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MenuScreen(onMeta: () -> Unit = {}, onBack: () -> Unit) {
    var cats by remember { mutableStateOf<List<MenuCat>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var sel by remember { mutableIntStateOf(-1) } // -1 = wszystkie
    var editItem by remember { mutableStateOf<MenuItem?>(null) }
    // Incrementing this is the only way to re-run the LaunchedEffect below, so it acts as a reload
    // trigger.
    var reloadTick by remember { mutableIntStateOf(0) }
    LaunchedEffect(reloadTick) {
        loading = true
        // If fetchCats returns null, the old list is kept. Any exception is caught, so loading is
        // always reset to false and a failed reload leaves the menu unchanged.
        runCatching { cats = MenuRepo.fetchCats() ?: cats }
        loading = false
    }
    editItem?.let { item ->
        MenuEditScreen(
            item = item,
            cats = cats,
            onBack = { editItem = null },
            // po zapisie zamknij edycję i przeładuj menu
            onSaved = { editItem = null; reloadTick++ }
        )
    }
    // The elvis applies only to the else branch. If a reload leaves sel past the end of cats,
    // getOrNull gives null and the title falls back to "Menu".
    Backdrop(Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 0.dp), onBack = onBack, title = if (sel < 0)
        "Menu — wszystkie" else cats.getOrNull(sel)?.name ?: "Menu", action = "UWOŻLIWIANIE ONLINE") {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            // The count for all items is the sum over every category. For example, categories with
            // 3 and 5 items show 8.
            CatChip("Wszystkie", sel < 0, cats.sumOf { it.items.size }) { sel = -1 }
            cats.forEachIndexed { i, c ->
                CatChip(c.name, sel == i, c.items.size) { sel = i }
            }
        }
        // For all items, flatMap joins the lists in category order. An out-of-range sel shows an
        // empty list instead of throwing.
        val shown = if (sel < 0) cats.flatMap { it.items } else cats.getOrNull(sel)?.items ?: emptyList()
        // weight comes from the ColumnScope that Backdrop gives its content, so the list fills the
        // height left below the chips.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Keys must be unique across all categories, because the all-items view puts them into
            // one list.
            items(shown, key = { it.id }) { m ->
                MenuRow(m) { editItem = m }
            }
            // Adds empty space after the last row so it is not flush with the bottom edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

@Composable
fun CatChip(name: String, on: Boolean, count: Int, onClick: () -> Unit) {
    // A 999.dp radius rounds the chip into a pill at any height. The selected chip has a blue fill
    // and border with white text.
    Box(
        Modifier
            .padding(top = 8.dp, end = 8.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(if (on) C.blue600 else C.white)
            .border(1.dp, if (on) C.blue600 else C.slate200, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            "$name $count",
            color = if (on) C.white else C.slate600,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black
        )
    }
}

@Composable
private fun MenuRow(m: MenuItem, onClick: () -> Unit) {
    CardBox(Modifier.padding(vertical = 5.dp)) {
        // The whole row width is clickable, not just the name text.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(m.name, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** 頁頭（返回、標題、右側動作字），其下接內容。 */
@Composable
private fun Backdrop(modifier: Modifier, onBack: () -> Unit, title: String, action: String, content: @Composable ColumnScope.() -> Unit) {
    // The header row comes first, then the caller's content in the same Column. Because the column
    // fills the screen, a weighted child takes the remaining space.
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // This arrow glyph is the only back target in the header.
            Text("‹", Modifier.clickable(onClick = onBack).padding(end = 12.dp), fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(action, color = C.slate500, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        content()
    }
}
