/*
 * A shared key function that returns null for whatever item it is given.
 */
package net.dalrivik.assistant

private object LazyItemDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
