package net.dalrivik.assistant

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import net.dalrivik.assistant.stubs.AiStandIn
import net.dalrivik.assistant.stubs.encode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The item's photo through the AI engine, the compare sheet, and the result as the item's image. */
class AiEnhanceTest : AppTest() {
    private fun openItem(name: String) {
        loggedIn(); launch()
        openTab(Tab.MENU)
        click(name)
        waitText("編輯商品")
    }

    @Test fun enhancedPhotoBecomesTheItemImage() {
        backEnd.images["beef_rice.jpg"] = encode(BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg")
        openItem("牛肉飯")
        waitText("香煎牛肉配白飯")
        click("✨ AI 美化")
        waitText("AI 美化對比", 30_000)
        assertEquals(1, ai.history.size)
        // A phone-sized photo goes to the engine cropped square and scaled to 1024.
        val sent = ImageIO.read(ByteArrayInputStream(ai.inputs.values.single()))
        assertEquals(1024 to 1024, sent.width to sent.height)
        click("用 AI 美化圖")
        waitToast("已採用 AI 美化圖")
        click("保存")
        waitToast("已保存")
        val img = backEnd.menuItems.first { it.menuId == 101 }.imgUrl
        assertNotEquals("/storage/img/beef_rice.jpg", img)
        assertEquals(true, backEnd.images.containsKey(img.substringAfterLast('/')))
    }

    @Test fun engineRefusalIsToastedAndButtonsUnlock() {
        ai.stop(); ai = AiStandIn(models = emptySet()).start(); pointAtServers()
        openItem("滑蛋飯")
        click("✨ AI 美化")
        waitToast("請先拍一張菜品照")
        click("‹ 返回"); click("牛肉飯")
        waitText("香煎牛肉配白飯")
        click("✨ AI 美化")
        waitToast("AI 引擎拒絕任務", 30_000)
        compose.onNodeWithText("✨ AI 美化").assertIsEnabled()
        compose.onNodeWithText("📷 拍一張").assertIsEnabled()
    }
}
