/*
 * Checks the menu tab against the back end's seeded items: the category filters and item tags,
 * then an edit of 牛肉飯 (menu id 101). The edit renames it, reprices it, marks it sold out and
 * uploads a picked photo, after which the stored record must hold the new values while untouched
 * fields keep theirs. A blanked name must be refused, leaving the record unchanged.
 */
package net.dalrivik.assistant

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The menu list, and an item edited with a gallery photo, saved over its loaded record. */
class MenuTest : AppTest() {
    private fun openBeefRice() {
        loggedIn(); launch()
        openTab(Tab.MENU)
        click("牛肉飯")
        waitText("香煎牛肉配白飯")
    }

    @Test fun editedItemIsSavedOverItsRecord() {
        loggedIn(); launch()
        openTab(Tab.MENU)
        waitText("全部 4")
        compose.onNodeWithText("售罄").assertExists()
        click("飲品 2")
        waitText("已隱藏")
        compose.onNodeWithText("有規格").assertExists()
        click("全部 4")
        click("牛肉飯")
        waitText("香煎牛肉配白飯")
        field(0).performTextClearance(); field(0).performTextInput("香煎牛肉飯")
        field(1).performTextClearance(); field(1).performTextInput("62")
        click("售罄（估清）")
        click("🖼 相冊")
        answer(MediaStore.ACTION_PICK_IMAGES, Intent().setData(Uri.fromFile(photo(File(ctx.cacheDir, "pick.jpg")))))
        waitToast("照片已上傳")
        click("保存")
        waitToast("已保存")
        // The reloaded list's row, with the new name and price.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("香煎牛肉飯") and hasText("$62")).fetchSemanticsNodes().isNotEmpty() }
        val item = backEnd.menuItems.first { it.menuId == 101 }
        assertEquals("香煎牛肉飯", item.name)
        assertEquals(62.0, item.price, 0.0)
        // The seeded record has isSupply 1, so 0 shows that the 售罄 toggle reached the save.
        assertEquals(0, item.isSupply)
        // An upload is stored under a new random name, so the image path must have moved off the
        // seeded one.
        assertNotEquals("/storage/img/beef_rice.jpg", item.imgUrl)
        // Fields the editor did not touch keep their values.
        assertEquals("香煎牛肉配白飯", item.description)
        // 55.0 is the seeded pick-up price and differs from the 58 base price, so it shows the
        // save kept the loaded value rather than deriving one.
        assertEquals(55.0, item.pickUpPrice, 0.0)
        assertEquals(1, item.sort)
    }

    @Test fun emptyNameIsRefused() {
        openBeefRice()
        field(0).performTextClearance()
        click("保存")
        waitToast("商品名稱不能為空")
        assertEquals("牛肉飯", backEnd.menuItems.first { it.menuId == 101 }.name)
    }
}
