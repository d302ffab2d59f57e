/*
 * Starts logged in and checks that the two unread low-stock notices seeded for 牛肉 and 牛奶 are
 * listed and dated 剛剛. 全部標讀 must then clear the screen count, the app-wide count and every stored
 * notice.
 */
package net.dalrivik.assistant

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Notices with their unread count and badge; 全部標讀 clears all three. */
class NoticeTest : AppTest() {
    @Test fun lowStockNoticeIsListedAndMarkedRead() {
        loggedIn(); launch()
        compose.waitUntil(10_000) { AppState.noticeUnread.value == 2 }
        openTab(Tab.NOTICE)
        waitText("有 2 條未讀")
        compose.onNodeWithText("牛肉 庫存不足").assertExists()
        assertEquals(2, compose.onAllNodesWithText("剛剛").fetchSemanticsNodes().size)
        click("全部標讀")
        waitText("全部已讀")
        assertEquals(0, AppState.noticeUnread.value)
        assertTrue(backEnd.notices.all { it.readAt != null })
    }
}
