package net.dalrivik.assistant

import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A scrap with a camera photo lowers the stock and shows its loss; more than the stock is refused. */
class ScrapTest : AppTest() {
    @Test fun scrapWithPhotoIsRecordedWithItsLoss() {
        loggedIn(); launch()
        openTab(Tab.SCR)
        click("＋ 新建報廢")
        click("點擊選擇原料"); click("雞蛋")
        field(0).performTextInput("10")
        click("破損")
        click("＋拍照")
        answer(MediaStore.ACTION_IMAGE_CAPTURE, null) { req ->
            // The camera writes where the app's FileProvider Uri points: cache/camera/.
            val out = req.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("net.dalrivik.assistant.fileprovider", out.authority)
            photo(File(ctx.cacheDir, out.path!!))
        }
        // The photo shows with its ✕ once uploaded.
        waitText("✕")
        click("確認報廢")
        // 10 eggs at a unit cost of 1.2 lose 12.00 and leave 120 - 10 = 110.
        waitToast("已報廢，損耗 HK$12.00")
        waitText("-10 只")
        compose.onNodeWithText("HK$12").assertExists()
        assertEquals(110.0, backEnd.materials.first { it.id == 2 }.quantity, 0.0)
        val log = backEnd.stockLogs.single()
        // The chosen reason is stored as the log's note.
        assertEquals("破損", log.note)
        assertEquals(1, log.photos.size)
    }

    @Test fun moreThanBookStockIsRefused() {
        loggedIn(); launch()
        openTab(Tab.SCR)
        click("＋ 新建報廢")
        click("點擊選擇原料"); click("雞蛋")
        field(0).performTextInput("200")
        click("確認報廢")
        // 200 is over the 120 eggs in stock, and the message names that stock. Nothing reaches the
        // log.
        waitToast("不可大於帳面在庫 120 只")
        assertTrue(backEnd.stockLogs.isEmpty())
    }
}
