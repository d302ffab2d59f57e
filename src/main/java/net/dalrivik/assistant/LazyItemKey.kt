/*
 * Wraps a per-item key lambda so it can be looked up by list index.
 */
package net.dalrivik.assistant

private class LazyItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
