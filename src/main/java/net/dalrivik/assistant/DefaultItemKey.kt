/*
 * Item key function that ignores its argument and always returns null.
 */
package net.dalrivik.assistant

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
