package net.dalrivik.assistant

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import net.dalrivik.assistant.stubs.reply
import org.junit.Assert.assertEquals
import org.junit.Test

/** Login, the server panel, names in the top bar, logout, and 101 back to login. */
class LoginTest : AppTest() {
    @Test fun logInShowsNamesAndLogOutEndsTheSession() {
        launch()
        field(1).performTextInput("staff"); field(2).performTextInput("1234")
        click("登 入")
        waitText("旺角店")
        compose.onNodeWithText("操作人：陳小明").assertExists()
        // The back end holds one session per login, so logout has to remove it there and not only
        // the local cookie.
        assertEquals(1, backEnd.sessionCount())
        click("登出")
        waitText("登 入")
        assertEquals(0, backEnd.sessionCount())
        assertEquals(false, PersistCookieJar.hasToken())
    }

    @Test fun refusalsShowTheirMessages() {
        launch()
        // Empty fields are refused, and 9999 is not the staff password.
        click("登 入"); waitText("請輸入帳號與密碼")
        field(1).performTextInput("staff"); field(2).performTextInput("9999")
        click("登 入"); waitText("帳號或密碼錯誤")
        // Nothing listens on port 1, so the request fails to connect.
        Server.base = "http://127.0.0.1:1"
        click("登 入"); waitText("網絡異常，請重試")
        // A refusal whose data is JSON null still shows the server's message.
        val down = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        down.createContext("/") { ex -> ex.reply(200, """{"code":500,"msg":"系統維護中","data":null}""".toByteArray(), "application/json"); ex.close() }
        Server.base = "http://127.0.0.1:${down.address.port}"
        click("登 入"); waitText("系統維護中")
        down.stop(0)
    }

    @Test fun serverPanelSavesBothAddresses() {
        launch()
        click("伺服器:", substring = true)
        // The trailing slash typed here is dropped before saving.
        field(3).performTextClearance(); field(3).performTextInput("http://127.0.0.1:8080/")
        field(4).performTextClearance(); field(4).performTextInput("http://127.0.0.1:8188")
        click("保存並重試登入")
        val sp = ctx.getSharedPreferences("assistant", Context.MODE_PRIVATE)
        assertEquals("http://127.0.0.1:8080", sp.getString("base", ""))
        assertEquals("http://127.0.0.1:8188", sp.getString("aiBase", ""))
        waitText("伺服器: http://127.0.0.1:8080")
    }

    @Test fun keptSessionSkipsLoginUntilTheServerAnswers101() {
        loggedIn(); launch()
        waitText("操作人：陳小明")
        // Clearing sessions makes the next call answer 101, which must send the kept session back
        // to login.
        backEnd.expireSessions()
        click("刷新")
        waitText("登 入")
    }
}
