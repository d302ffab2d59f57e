package net.dalrivik.assistant

/** 物料列表 item。 */
data class MaterialRow(
    val id: Int,
    val name: String,
    val unit: String,
    val quantity: Double,
    val unitCost: Double,
    val minStock: Double,
    val low: Boolean,
    val purchaseUnit: String,
    val purchaseFactor: Double,
    val note: String = "",
)
