/*
 * Launches logged out with a brand saved in the "assistant" preferences. It checks that the login
 * screen shows the brand and the server address, that AiEngine.base matches ai.base and that the
 * low_stock channel exists. It then saves a screenshot to the shot property's path, else to
 * target/start.png.
 */
package net.dalrivik.assistant

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** The README's start command: the app started against the back-end replacement, its picture saved. */
class StartTest : AppTest() {
    @Test fun startRestoresSettingsAndShowsLogin() {
        ctx.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putString("brand", "dalrivik").commit()
        launch()
        waitText("登 入")
        compose.onNodeWithText("dalrivik").assertExists()
        compose.onNodeWithText("伺服器: " + backEnd.base).assertExists()
        assertEquals(ai.base, AiEngine.base)
        assertNotNull(ctx.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("low_stock"))
        screenshot(System.getProperty("shot") ?: "target/start.png")
    }
}
