/*
 * Runs the app under Robolectric. One test pushes 洋蔥 below its warning line, then checks its row,
 * the 缺料 badge, and that its 盤點 and 補貨 buttons open the count dialog and a stock-in form naming
 * it. The other test runs LowStockWorker directly and checks the counts, the posted notification
 * and a retry on a failed request.
 */
package net.dalrivik.assistant

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The 缺料 tab and its badge, its two buttons, and the background poll. */
class LowStockTest : AppTest() {
    @Test fun materialUnderItsLineIsListedCountedAndSentOn() {
        // The seeded stock leaves 牛肉 (3 < 5) and 牛奶 (2 < 6) low, and 2.0 against 洋蔥's line of 5
        // makes three low, which is what the badge wait expects.
        backEnd.setQuantity(3, 2.0)
        loggedIn(); launch()
        waitText("洋蔥")
        compose.onNodeWithText("庫存 2 / 預警 5").assertExists()
        compose.waitUntil(10_000) { AppState.lowCount.value == 3 }
        compose.onNode(hasText("缺料") and hasText("3")).assertExists()
        // Rows follow the back end's order: 牛肉, 洋蔥, 牛奶.
        compose.onAllNodesWithText("盤點")[1].performClick()
        waitText("盤點・洋蔥")
        click("取消")
        openTab(Tab.LOW)
        waitText("洋蔥")
        compose.onAllNodesWithText("補貨")[1].performClick()
        waitText("點擊選擇供應商")
        compose.onNodeWithText("洋蔥").assertExists()
    }

    @Test fun workerRefreshesCountsNotifiesAndRetriesOnFailure() {
        loggedIn()
        fun work() = TestWorkerBuilder.from(ctx, LowStockWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()
        assertEquals(Result.success(), work())
        // Without setQuantity, only 牛肉 and 牛奶 start below their lines, hence 2.
        assertEquals(2, AppState.lowCount.value)
        assertEquals(2, AppState.noticeUnread.value)
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("有 2 種原料低於預警線，請及時補貨", posted.extras.getString(Notification.EXTRA_TEXT))
        // Nothing is expected to answer on loopback port 1, so the poll fails and the worker must
        // return retry.
        Server.base = "http://127.0.0.1:1"
        assertEquals(Result.retry(), work())
    }
}
