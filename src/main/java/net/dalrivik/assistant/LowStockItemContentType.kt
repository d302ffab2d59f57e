/*
 * Turns a list index into a content type by applying the given function to the row at that index;
 * an index outside items throws.
 */
package net.dalrivik.assistant

class LowStockItemContentType(
    private val contentType: (MaterialRow) -> Any?,
    private val items: List<MaterialRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
