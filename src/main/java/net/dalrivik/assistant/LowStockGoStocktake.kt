/*
 * Holds a row and, when invoked with no arguments, passes that row's id to the stocktake callback.
 */
package net.dalrivik.assistant

private class LowStockGoStocktake(
    private val onGoStocktake: (Int) -> Unit,
    private val row: MaterialRow,
) : () -> Unit {
    override fun invoke() = onGoStocktake(row.id)
}
