package net.dalrivik.assistant

/** 菜單品項視圖模型。 */
data class MenuItem(
    val id: Int, val catId: Int, val name: String, val price: Double, val imgUrl: String,
    val isSupply: Int, val isHidden: Int, val hasSpec: Boolean,
)
