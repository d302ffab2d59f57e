/*
 * Turns an index into the key computed for the item at that position.
 */
package net.dalrivik.assistant

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
