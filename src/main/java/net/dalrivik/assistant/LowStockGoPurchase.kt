/*
 * Holds a row and, when invoked with no arguments, passes that row's id to the purchase callback.
 */
package net.dalrivik.assistant

private class LowStockGoPurchase(
    private val onGoPurchase: (Int) -> Unit,
    private val row: MaterialRow,
) : () -> Unit {
    override fun invoke() = onGoPurchase(row.id)
}
