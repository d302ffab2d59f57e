/*
 * Shares the latest toast message with collectors through a state flow.
 */
package net.dalrivik.assistant

import kotlinx.coroutines.flow.MutableStateFlow

object ToastBus {
    val flow = MutableStateFlow<Msg?>(null)
    data class Msg(val text: String, val type: String = "err")
    /**
     * Showing a Msg equal to the current one emits nothing, because StateFlow skips equal values.
     */
    fun show(text: String, type: String = "err") { flow.value = Msg(text, type) }
}
