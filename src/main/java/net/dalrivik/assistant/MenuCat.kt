package net.dalrivik.assistant

/** 菜單分類視圖模型。 */
data class MenuCat(val id: Int, val name: String, val items: List<MenuItem>)
