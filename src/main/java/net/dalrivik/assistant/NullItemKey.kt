/*
 * A single shared function that ignores its argument and always returns null.
 */
package net.dalrivik.assistant

object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
