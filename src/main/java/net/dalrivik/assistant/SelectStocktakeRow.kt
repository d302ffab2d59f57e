/*
 * Click action that makes one row the stocktake target and clears the text input so a new count
 * starts empty.
 */
package net.dalrivik.assistant

import androidx.compose.runtime.MutableState

private class SelectStocktakeRow(
    private val row: MaterialRow,
    private val target: MutableState<MaterialRow?>,
    private val input: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        target.value = row
        input.value = ""
    }
}
