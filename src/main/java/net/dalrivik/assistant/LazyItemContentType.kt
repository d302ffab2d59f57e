/*
 * Wraps a per-item content-type lambda so it can be looked up by list index.
 */
package net.dalrivik.assistant

private class LazyItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
