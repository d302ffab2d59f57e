package net.dalrivik.assistant

/**
 * One scrap record; photos holds zero or more strings per entry.
 */
private data class ScratchLog(
    val id: Int, val name: String, val unit: String, val qty: Double, val amount: Double,
    val note: String, val date: String, val photos: List<String>,
)
