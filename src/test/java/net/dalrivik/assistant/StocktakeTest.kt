/*
 * Works the stock tab. The 只看缺料 filter hides 雞蛋 (120 against a line of 60) and clearing it brings
 * 雞蛋 back, and a search for 牛 narrows the list. A count of 7 for 牛肉 must correct the book stock,
 * while a negative count must be refused with the dialog still open and no stock log.
 */
package net.dalrivik.assistant

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Stocktake: search, the low-only filter, and a count that corrects the book stock. */
class StocktakeTest : AppTest() {
    @Test fun countCorrectsBookStock() {
        loggedIn(); launch()
        openTab(Tab.STOCK)
        waitText("雞蛋")
        click("只看缺料")
        compose.waitUntil { compose.onAllNodesWithText("雞蛋").fetchSemanticsNodes().isEmpty() }
        click("只看缺料")
        waitText("雞蛋")
        field(0).performTextInput("牛")
        compose.waitUntil { compose.onAllNodesWithText("雞蛋").fetchSemanticsNodes().isEmpty() }
        // 牛肉 and 牛奶 both match 牛, and 牛肉 comes first in the back end's order.
        compose.onAllNodesWithText("盤點")[0].performClick()
        waitText("盤點・牛肉")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("7")
        click("提交")
        // Seeded 牛肉 is 3 kg, so a count of 7 gives +4.
        waitToast("已修正：+4 kg")
        waitText("7 kg")
        assertEquals(7.0, backEnd.materials.first { it.id == 1 }.quantity, 0.0)
        assertEquals(4.0, backEnd.stockLogs.single().changeQty, 0.0)
    }

    @Test fun badCountIsRefusedAndNothingPosted() {
        loggedIn(); launch()
        openTab(Tab.STOCK)
        waitText("牛肉")
        compose.onAllNodesWithText("盤點")[0].performClick()
        waitText("盤點・牛肉")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("-1")
        click("提交")
        waitToast("請輸入有效數量")
        compose.onNodeWithText("盤點・牛肉").assertExists()
        assertTrue(backEnd.stockLogs.isEmpty())
    }
}
