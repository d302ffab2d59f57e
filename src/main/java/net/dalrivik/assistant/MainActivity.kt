package net.dalrivik.assistant

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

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
        // getString can return null on some stores, so the elvis keeps these values non-null.
        AppState.brand = sp.getString("brand", "") ?: ""
        AppState.staffName.value = sp.getString("staffName", "") ?: ""
        AppState.storeName.value = sp.getString("storeName", "") ?: ""
        // Android 13+ 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The launcher is registered during onCreate, before the activity is started, which
            // ActivityResult requires; the result is ignored, so a refusal only suppresses
            // notifications.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Everything above must finish first because Root may send requests that need the cookies,
        // server and identity loaded here.
        setContent {
            AssistantTheme {
                Surface(color = C.Slate100, modifier = Modifier.fillMaxSize()) { Root() }
            }
        }
    }
}
