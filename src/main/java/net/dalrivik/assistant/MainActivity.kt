/*
 * Starts the app: onCreate restores the cookie jar, server, engine settings and the cached brand
 * and names, then composes Root. Root switches between the login screen and a tabbed shell on one
 * auth flag. Once auth is true, identities load, WorkManager polling starts, and a foreground loop
 * polls once a minute. The low-stock tab hands an integer target to the stocktake or purchase tab
 * through remembered state. The bars and toast host collect shared flows from AppState and
 * ToastBus, so counts and names set elsewhere appear without being passed down.
 */
package net.dalrivik.assistant

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 全局主題：Material 3 預設，顏色由 C 色板逐處指定。 */
@Composable
fun AssistantTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 先绑定持久 cookie jar —— 重启后直接带上 session
        PersistCookieJar.bind(applicationContext)
        // 恢复当前选中的服务器地址
        Server.load(applicationContext)
        // AI 助手引擎设置
        AiEngine.load(applicationContext)
        Notify.ensureChannel(applicationContext)
        // 恢复上次的 brand / 身份
        val sp = applicationContext.getSharedPreferences("assistant", MODE_PRIVATE)
        // Restoring these before setContent lets the top bar show cached names on the first frame,
        // before rootLoadIdentities refreshes them.
        AppState.brand = sp.getString("brand", "") ?: ""
        AppState.staffName.value = sp.getString("staffName", "") ?: ""
        AppState.storeName.value = sp.getString("storeName", "") ?: ""
        // Android 13+ 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result callback is empty, so the outcome of the request is not acted on here.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // setContent comes after every restore step, so Root's first read of hasToken and AppState
        // sees the restored values.
        setContent {
            AssistantTheme {
                Surface(color = C.Slate100, modifier = Modifier.fillMaxSize()) { Root() }
            }
        }
    }
}

// Fetches store and staff names and caches them in shared preferences
suspend fun rootLoadIdentities(ctx: Context) {
    val store = Api.apiData("/store/getInfoForStaff")
    if (store != null) {
        // An empty name from the server keeps the current store name, so a blank reply never
        // clears what the top bar shows.
        val name = store.getAsJsonObject("info").str("name").ifEmpty { AppState.storeName.value }
        AppState.storeName.value = name
        // Writes to the same "assistant" file and key that onCreate reads, so the next launch
        // starts with this name.
        ctx.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putString("storeName", name).apply()
    }
    // The staff request runs only after the store request has finished, in the same coroutine.
    val staff = Api.apiData("/staff/getInfoForStaff")
    if (staff != null) {
        val n = staff.getAsJsonObject("info").str("name")
        // Unlike the store branch, an empty staff name writes nothing, neither state nor
        // preferences.
        if (n.isNotEmpty()) {
            AppState.staffName.value = n
            ctx.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putString("staffName", n).apply()
        }
    }
}

@Composable
fun Root() {
    val ctx = LocalContext.current
    // Starting from hasToken means a launch with a saved session skips the login screen.
    val authState = remember { mutableStateOf(PersistCookieJar.hasToken()) }
    // The state object is kept because logoutAndReset needs a MutableState to set; auth delegates
    // to it for local reads and writes.
    var auth by authState
    var tab by remember { mutableStateOf(Tab.LOW) }
    // Zero means no pending target; the trailing lambdas passed to StocktakeScreen and
    // PurchaseScreen set their target back to 0.
    var stocktakeTarget by remember { mutableIntStateOf(0) }
    var purchaseTarget by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // session-expiry handler; load identities and start polling once logged in
    LaunchedEffect(auth) {
        // Reinstalled on every auth change; it only clears auth, which recomposes Root into login
        // and cancels both auth-keyed effects.
        Api.onAuthExpired = { auth = false }
        // After a fresh login, onSuccess has already launched these two calls; this effect then
        // runs them again because auth changed.
        if (auth) { loadIdentitiesOnce(ctx); WorkPoll.start(ctx) }
    }
    // periodic stock poll every minute while logged in
    LaunchedEffect(auth) {
        // When logged out, the coroutine ends at once; a later change of auth to true relaunches
        // it.
        if (!auth) return@LaunchedEffect
        while (true) {
            // pollOnce runs on the IO dispatcher, off the main thread; exceptions are swallowed so
            // one failed poll does not end the loop.
            try { withContext(Dispatchers.IO) { pollOnce(ctx) } } catch (_: Exception) {}
            // The loop ends only when the effect is cancelled. The delay starts after each poll,
            // so the period is a minute plus the poll's run time.
            delay(60_000)
        }
    }

    if (!auth) {
        // Setting auth first recomposes into the shell; identity loading runs in Root's scope
        // alongside it.
        LoginScreen(onSuccess = { auth = true; scope.launch { loadIdentitiesOnce(ctx) }; WorkPoll.start(ctx) })
        // Returning here keeps the shell from composing while logged out.
        return
    }

    Box(Modifier.fillMaxSize().systemBarsPadding()) {
        // Width is capped at 560dp and centred at the top, so wide screens still show one narrow
        // column.
        Column(Modifier.fillMaxSize().widthIn(max = 560.dp).align(Alignment.TopCenter)) {
            // logoutAndReset receives authState itself, so auth flips only after Api.logout
            // returns.
            TopBar(onLogout = {
                scope.launch { logoutAndReset(ctx, authState) }
            })
            Box(Modifier.weight(1f)) {
                when (tab) {
                    Tab.LOW -> LowStockScreen(
                        onStocktake = { c -> stocktakeTarget = c; tab = Tab.STOCK },
                        onPurchase = { c -> purchaseTarget = c; tab = Tab.PUR },
                    )
                    Tab.STOCK -> StocktakeScreen(stocktakeTarget) { stocktakeTarget = 0 }
                    Tab.PUR -> PurchaseScreen(purchaseTarget) { purchaseTarget = 0 }
                    Tab.SCR -> ScrapScreen()
                    Tab.MENU -> MenuScreen()
                    Tab.NOTICE -> NoticeScreen()
                }
            }
        }
        // BottomBar and ToastHost come after the Column in the Box, so they draw over the content;
        // the toast sits 80dp up to clear the bar.
        BottomBar(tab, Modifier.align(Alignment.BottomCenter)) { tab = it }
        ToastHost(Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
    }
}

@Composable
fun TopBar(onLogout: () -> Unit) {
    val storeNm by AppState.storeName.collectAsState()
    val staffNm by AppState.staffName.collectAsState()
    Row(Modifier.fillMaxWidth().background(C.white).padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // An empty store name falls back to a fixed title, and an empty staff name shows a
            // dash.
            Text(storeNm.ifEmpty { "門市助手" }, color = C.slate900, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Text("操作人：" + staffNm.ifEmpty { "—" }, color = C.slate500, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Box(Modifier.clip(RoundedCornerShape(10.dp)).background(C.slate100).clickable(onClick = onLogout).padding(12.dp, 8.dp)) { Text("登出", color = C.slate600, fontSize = 12.sp, fontWeight = FontWeight.Black) }
    }
    Box(Modifier.fillMaxWidth().padding(16.dp, 10.dp).clip(RoundedCornerShape(12.dp)).background(C.blue50).padding(14.dp, 10.dp)) {
        Text("進貨入庫＝自動加權成本；盤點＝帳實兜底；缺料跌破線即提醒", color = C.blue700, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun BottomBar(tab: Tab, modifier: Modifier = Modifier, onPick: (Tab) -> Unit) {
    val lowCount by AppState.lowCount.collectAsState()
    val unread by AppState.noticeUnread.collectAsState()
    Row(modifier.fillMaxWidth().background(C.white).padding(top = 8.dp, bottom = 6.dp), verticalAlignment = Alignment.Top) {
        for (t in Tab.entries) {
            // Only LOW and NOTICE carry a count; every other tab gets 0, which hides the badge
            // below.
            val count = when (t) { Tab.LOW -> lowCount; Tab.NOTICE -> unread; else -> 0 }
            val sel = t == tab
            Box(Modifier.weight(1f).clickable { onPick(t) }, contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box {
                        Text(t.label, color = if (sel) C.blue600 else C.slate400, fontSize = 14.sp, fontWeight = if (sel) FontWeight.Black else FontWeight.Bold)
                        if (count > 0) Box(Modifier.align(Alignment.TopEnd).offset(10.dp, (-6).dp).clip(RoundedCornerShape(999.dp)).background(C.red500).padding(5.dp, 1.dp)) {
                            // Counts above 99 are capped in text: 150 shows "99+", and 42 shows
                            // "42".
                            Text(if (count > 99) "99+" else count.toString(), color = C.white, fontSize = 9.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
    }
    Spacer(Modifier.size(0.dp))
}

@Composable
fun ToastHost(modifier: Modifier = Modifier) {
    val msg by ToastBus.flow.collectAsState()
    // msg is the effect's key, so each new message restarts the 2.5 s timer; clearing the bus
    // afterwards hides the toast.
    LaunchedEffect(msg) { if (msg != null) { delay(2500); ToastBus.flow.value = null } }
    AnimatedVisibility(visible = msg != null, modifier = modifier,
        enter = slideInVertically { it / 2 } + fadeIn(), exit = slideOutVertically { it / 2 } + fadeOut()) {
        // During the exit animation msg is already null, so this returns early and the exiting
        // content draws no box.
        val m = msg ?: return@AnimatedVisibility
        // "ok" maps to emerald and "warn" to amber; any other type, including unknown ones, maps
        // to red.
        Box(Modifier.clip(RoundedCornerShape(12.dp)).background(if (m.type == "ok") C.emerald600 else if (m.type == "warn") C.amber600 else C.red600).padding(18.dp, 12.dp)) {
            Text(m.text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
