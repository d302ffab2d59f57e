/*
 * Covers stock-in, first through a restock opened from a low row on the 缺料 tab, checked in the
 * back end's stock, weighted cost and the purchase's detail. It then tries a new form that must be
 * refused for no supplier, bad line values and no lines, and ends with a quick-added supplier and
 * no purchase saved.
 */
package net.dalrivik.assistant

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A stock-in from 缺料 re-weighs the cost; a past purchase's detail; supplier choice and quick-add; refused forms. */
class PurchaseTest : AppTest() {
    @Test fun restockOfLowMaterialRaisesStockAndReweighsCost() {
        loggedIn(); launch()
        waitText("牛奶")
        // Only 牛肉 and 牛奶 are low, so the second 補貨 button belongs to 牛奶.
        compose.onAllNodesWithText("補貨")[1].performClick()
        waitText("點擊選擇供應商")
        click("點擊選擇供應商"); click("好農場")
        field(0).performTextInput("1"); field(1).performTextInput("120")
        click("確認入庫")
        waitToast("已入庫，合計 HK$120.00")
        val milk = backEnd.materials.first { it.id == 4 }
        // One 箱 is 12 L, giving 2 + 12 = 14 L. The cost becomes (2 × 15 + 12 × 120 / 12) / 14 =
        // 150 / 14 ≈ 10.7143.
        assertEquals(14.0, milk.quantity, 0.0)
        assertEquals(10.7143, milk.unitCost, 0.0001)
        click("好農場")
        waitText("進貨單・好農場")
        compose.onNodeWithText("1 箱 × HK$120.00").assertExists()
    }

    @Test fun refusedFormsAndChosenOrQuickAddedSupplier() {
        loggedIn(); launch()
        openTab(Tab.PUR)
        click("＋ 新建進貨")
        click("確認入庫")
        waitToast("請選擇供應商")
        // A supplier chosen for an empty form brings the materials it supplies.
        click("點擊選擇供應商"); click("米舖")
        waitText("白米")
        click("確認入庫")
        waitToast("請輸入有效數量與單價")
        click("✕")
        click("確認入庫")
        waitToast("請添加進貨原料")
        click("米舖"); click("＋ 快速新增供應商")
        field(0).performTextInput("新記")
        click("新增並選用")
        waitToast("已新增供應商：新記")
        compose.onNodeWithText("新記").assertExists()
        assertTrue(backEnd.suppliers.any { it.name == "新記" })
        assertTrue(backEnd.purchases.isEmpty())
    }
}
