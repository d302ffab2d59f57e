/*
 * A key function that returns null for every row it is given.
 */
package net.dalrivik.assistant

object LowStockItemKeyDefault : (MaterialRow) -> Any? {
    override fun invoke(it: MaterialRow): Any? = null
}
