package net.dalrivik.assistant

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

// ── 頁面 ──────────────────────────────────────────────────────────────

@Composable
fun NoticeScreen() {
    var list by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var unread by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    // Kept as a State object, not only a delegate, so markNoticesRead can receive it. The effect
    // below is keyed on tick, so any change to its value restarts the load.
    val tickState = remember { mutableStateOf(0) }
    var tick by tickState   // 用來強制重新載入

    val scope = rememberCoroutineScope()

    // 載入通知。進入頁面即呼叫 API
    LaunchedEffect(tick) {
        loading = true
        val d = Api.apiData("/material/getNoticeForStaff", emptyMap()) { loading = false }
        // Cleared again here whether or not the call returned data, so the spinner can't stay on.
        loading = false
        // On a null result the previous list and unread count stay on screen.
        if (d != null) {
            unread = d.int("unread")
            // A missing "list" counts as empty. Each element must be a JSON object, because
            // asJsonObject throws on anything else.
            list = (d.getAsJsonArray("list") ?: JsonArray()).map { item ->
                item.asJsonObject
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // 標題列：通知 + 全部標讀
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("通知", fontSize = 20.sp, fontWeight = FontWeight.Black, color = C.slate900)
                Text(
                    if (unread > 0) "有 $unread 條未讀" else "全部已讀",
                    fontSize = 12.sp, fontWeight = FontWeight.Bold, color = C.slate500
                )
            }
            // The mark-all button is shown only while something is unread.
            if (unread > 0) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(C.blue600)
                        .clickable {
                            // Runs in the composition scope, so it is cancelled if this screen
                            // leaves composition.
                            scope.launch {
                                markNoticesRead(tickState)      // 重新載入清單（已讀狀態與 unread 數都會更新）
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Text("全部標讀", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.white)
                }
            }
        }

        LoadingBox(loading)

        // Waits for loading to finish so the empty message doesn't flash during a fetch.
        if (!loading && list.isEmpty()) {
            EmptyBox("暫無通知\n原料跌破預警閾值時會在此提醒你")
        }

        LazyColumn(Modifier.fillMaxSize()) {
            items(list) { n ->
                val isRead = n.has("read_at")
                // Read status depends only on whether the "read_at" key exists, not on its value.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, if (isRead) C.slate200 else C.blue200),
                    elevation = CardDefaults.cardElevation(0.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    // 依通知類型染色；皆未命中 → 中性色
                    val budBg: Color
                    val budFg: Color
                    // Every branch must assign both vals, or the declarations above won't compile.
                    // The exact ANX_NOTIFY match is tested before the ANX_EXPIRE prefix, and any
                    // code with that prefix, whatever follows, gets the red scheme.
                    when {
                        n.string("code") == "BE" -> { budBg = C.amber100; budFg = Color(0xFFB45309) }
                        n.string("code") == "ANX_NOTIFY" -> { budBg = C.blue100; budFg = C.blue700 }
                        (n.string("code") ?: "").startsWith("ANX_EXPIRE") -> { budBg = C.red100; budFg = C.red500 }
                        else -> { budBg = C.slate100; budFg = C.slate600 }
                    }
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(budBg)
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) { Text(n.string("bud") ?: "", fontSize = 14.sp, color = budFg) }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Row {
                                // The spacer is added only with orderno, so grandfather has no
                                // leading gap when orderno is absent.
                                n.string("orderno")?.let {
                                    Text(it, fontSize = 14.sp, fontWeight = FontWeight.Black, color = C.slate800)
                                    Spacer(Modifier.width(8.dp))
                                }
                                n.string("grandfather")?.let {
                                    Text(it, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = C.slate800)
                                }
                            }
                            Text(n.string("title") ?: "", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = C.slate700)
                            Text(n.string("body") ?: "", fontSize = 11.sp, color = C.slate600)
                            Text(relTime(n.string("date")), fontSize = 10.sp, color = C.slate400)
                        }
                    }
                }
            }
            // 底部留白
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
