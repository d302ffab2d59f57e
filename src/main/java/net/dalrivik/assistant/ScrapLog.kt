/*
 * Holds one scrap entry: quantity, amount, note, creation date and photos.
 */
package net.dalrivik.assistant

data class ScrapLog(
    val id: Int, val name: String, val unit: String, val absQty: Double, val amount: Double,
    val note: String, val createDate: String, val photos: List<String>,
)
