/*
 * Turns a list index into a key by applying the given function to the row at that index.
 */
package net.dalrivik.assistant

class LowStockItemKey(
    private val key: (MaterialRow) -> Any?,
    private val items: List<MaterialRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
