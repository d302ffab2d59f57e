/*
 * Renders a staff sign-in form for brand ID, account and password, and posts these fields to the
 * login endpoint from a coroutine. The field values, the busy flag and the error message all live
 * in remembered Compose state. doLogin reads that state and writes back either an error message
 * or, on code 200, the brand and staff name into AppState and the "assistant" preferences before
 * calling onSuccess. A collapsible panel below the button edits and saves the server and AI engine
 * addresses. LabeledInput draws each of the three fields and sends the keyboard Done action down
 * the same submit path as the button.
 */
package net.dalrivik.assistant

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onSuccess: () -> Unit) {
    val ctx = LocalContext.current

    // The brand field is seeded from AppState.brand only on first composition. Later changes to
    // AppState.brand do not refresh what the user sees.
    var brand by remember { mutableStateOf(AppState.brand) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var showServer by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so a login still in flight is cancelled if this
    // screen leaves the composition.
    val scope = rememberCoroutineScope()

    val fm = LocalFocusManager.current

    fun doLogin() {
        // Blocks a second request while one is running, whether it comes from repeated button taps
        // or from a Done key.
        if (busy) return
        // A username made only of spaces counts as missing. The password is rejected only when
        // truly empty, because it is sent untrimmed. Brand is not checked at all and may be blank.
        if (username.isBlank() || password.isEmpty()) {
            msg = "請輸入帳號與密碼"
            return
        }
        busy = true
        // Clears the previous error so a stale message does not stay on screen during the new
        // attempt.
        msg = ""
        scope.launch {
            val r = Api.api("/login/postLoginForStaff", mapOf(
                "brand" to brand.trim(),
                "username" to username.trim(),
                "password" to password
            ))
            // busy is reset before any branch runs, so every outcome, failures included,
            // re-enables the form.
            busy = false
            when (r) {
                is ApiResult.Ok -> {
                    // An Ok result alone does not log in. Only code 200 does; for example, code
                    // 401 inside an Ok falls to the else branch and shows the server's message.
                    if (r.code == 200) {
                        AppState.brand = brand.trim()
                        // Fall back to the typed username when the server returns no staff name
                        AppState.staffName.value = r.data?.getAsJsonObject("info").str("name")
                            .ifEmpty { username.trim() }
                        
                        // The brand goes under the "brand" key of "assistant", and apply() writes
                        // it asynchronously before onSuccess navigates away.
                        ctx.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putString("brand", brand.trim()).apply()
                        onSuccess()
                    } else {
                        // When the server sends an empty msg, the generic retry text is shown
                        // instead, so a failed attempt never leaves the error area blank.
                        msg = r.msg.ifEmpty { "登入失敗，請重試" }
                    }
                }
                is ApiResult.NetError -> msg = "網絡異常，請重試"
                is ApiResult.AuthExpired -> msg = "登入狀態過期"
            }
        }
    }

    Box(
        Modifier.fillMaxSize().background(C.slate50),
        contentAlignment = Alignment.Center
    ) {
        // The width is capped at 420dp for wide screens. Vertical scrolling keeps the button
        // reachable when the keyboard shrinks the visible area.
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(C.blue600),
                contentAlignment = Alignment.Center
            ) { Text("想", color = C.white, fontSize = 28.sp, fontWeight = FontWeight.Black) }

            Spacer(Modifier.height(16.dp))
            Text("想點就點 ", style = TextStyle(color = C.slate900, fontSize = 24.sp, fontWeight = FontWeight.Black))
            Text("門市助手", style = TextStyle(color = C.blue600, fontSize = 24.sp, fontWeight = FontWeight.Black))
            Spacer(Modifier.height(4.dp))
            Text(
                "進貨・盤點・缺料提醒，用一支手機搞掂庫存",
                style = TextStyle(color = C.slate500, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            )
            Spacer(Modifier.height(24.dp))

            Text("品牌 ID（無可留空）", color = C.slate600, fontSize = 12.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            // Every field submits on Done, so pressing Done in the brand field already attempts a
            // login. With the later fields still empty, this only shows the validation message.
            LabeledInput(brand, { brand = it }, "請輸入品牌 ID", false, fm) { doLogin() }

            Spacer(Modifier.height(14.dp))
            Text("員工帳號", color = C.slate600, fontSize = 12.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            LabeledInput(username, { username = it }, "請輸入帳號", false, fm) { doLogin() }

            Spacer(Modifier.height(14.dp))
            Text("密碼", color = C.slate600, fontSize = 12.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            LabeledInput(password, { password = it }, "請輸入密碼", true, fm) { doLogin() }

            // The error row and its spacer take space only while a message exists.
            if (msg.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(msg, color = C.red600, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(20.dp))
            // The button stays clickable while busy. doLogin's busy check turns extra taps into
            // no-ops, and only the colour and label change.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (busy) C.blue800 else C.blue600)
                    .clickable { doLogin() },
                contentAlignment = Alignment.Center
            ) {
                Text(if (busy) "登入中..." else "登 入", color = C.white, fontSize = 17.sp, fontWeight = FontWeight.Black)
            }

            Spacer(Modifier.height(20.dp))
            // Tapping the server line opens or closes the address panel below it.
            Row(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable { showServer = !showServer },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "伺服器: ${Server.base.removePrefix("https://")}",
                    color = C.slate400, fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
            }
            if (showServer) {
                // These drafts are remembered inside the if block, so closing the panel discards
                // them. Reopening it reloads them from Server.base and AiEngine.base.
                var serverUrl by remember { mutableStateOf(Server.base) }
                var aiUrl by remember { mutableStateOf(AiEngine.base) }
                Spacer(Modifier.height(8.dp))
                BasicTextField(
                    value = serverUrl,
                    onValueChange = { serverUrl = it },
                    modifier = Modifier.fillMaxWidth().height(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(C.white)
                        .border(1.dp, C.slate200, RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp),
                    textStyle = TextStyle(color = C.slate900, fontSize = 13.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(C.blue600)
                )
                Spacer(Modifier.height(8.dp))
                Text("AI 美化引擎（ComfyUI）", color = C.slate400, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                BasicTextField(
                    value = aiUrl, onValueChange = { aiUrl = it },
                    modifier = Modifier.fillMaxWidth().height(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(C.white)
                        .border(1.dp, C.slate200, RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp),
                    textStyle = TextStyle(color = C.slate900, fontSize = 13.sp),
                    singleLine = true, cursorBrush = SolidColor(C.blue600)
                )
                Spacer(Modifier.height(8.dp))
                // Saves the server address first, then the AI address, then hides the panel, which
                // also drops both drafts.
                Box(
                    Modifier.height(36.dp).clip(RoundedCornerShape(8.dp)).background(C.emerald600)
                        .clickable {
                            Server.save(ctx, serverUrl)
                            AiEngine.save(ctx, aiUrl)
                            showServer = false
                        }.padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) { Text("保存並重試登入", color = C.white, fontSize = 12.sp, fontWeight = FontWeight.Black) }
            }

            Spacer(Modifier.height(30.dp))
            // The version label is centred on its own, even though the Column aligns its other
            // children to the start.
            Text(
                "v" + AppVer.NAME,
                color = C.slate300, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
        }
    }
}

/**
 * Single-line input shared by the brand, account and password fields. With secret set,
 * PasswordVisualTransformation masks only what is drawn, so onChange still receives the plain
 * text. Done first clears focus, which hides the keyboard, and then runs onSubmit.
 */
@Composable
private fun LabeledInput(
    value: String, onChange: (String) -> Unit,
    placeholder: String, secret: Boolean, fm: FocusManager, onSubmit: () -> Unit
) {
    BasicTextField(
        value = value, onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(C.white)
            .border(1.5.dp, C.slate200, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp),
        textStyle = TextStyle(color = C.slate900, fontSize = 16.sp, fontWeight = FontWeight.Bold),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { fm.clearFocus(); onSubmit() }),
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(C.blue600),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn in the same Box beneath the inner text field and only
                // while value is empty. It disappears as soon as the first character is typed.
                if (value.isEmpty()) {
                    Text(placeholder, color = C.slate400, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                inner()
            }
        }
    )
}
