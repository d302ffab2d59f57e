/*
 * Turns an index into the content type of the item at that position; an out-of-range index throws.
 */
package net.dalrivik.assistant

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
