/*
 * Creates a supplier by name through the API, then reloads the supplier list and selects the new
 * entry for the purchase rows, then closes the quick-add dialog and clears its name field.
 */
package net.dalrivik.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class QuickAddSupplierAction(
    private val nm: String,
    private val quickBusy: MutableState<Boolean>,
    private val suppliers: MutableState<List<SupplierRow>>,
    private val rows: SnapshotStateList<PurRow>,
    private val scope: CoroutineScope,
    private val supId: MutableState<Int>,
    private val supName: MutableState<String>,
    private val supMats: MutableState<List<Int>>,
    private val supSheet: MutableState<Boolean>,
    private val showQuickAdd: MutableState<Boolean>,
    private val quickName: MutableState<String>
) {
    suspend operator fun invoke() {
        val d = Api.apiData(
            "/material/postQuickAddSupplierForStaff",
            mapOf("name" to nm),
            onErr = { msg ->
                quickBusy.value = false
                ToastBus.show(msg, "err")
            }
        )
        // Also cleared here, so the busy flag ends even when onErr did not run.
        quickBusy.value = false
        // On a null result the dialog stays open and keeps the typed name.
        if (d == null) return
        val ls = SupplierRepo.fetch()
        // If the reload fails, the old list stays and the new supplier is not selected.
        if (ls != null) suppliers.value = ls
        // select the newly created supplier from the refreshed list
        ls?.firstOrNull { it.id == d.int("id") }?.let { chooseSupplier(rows, scope, supId, supName, supMats, supSheet, it) }
        showQuickAdd.value = false
        quickName.value = ""
        ToastBus.show("已新增供應商：" + nm, "ok")
    }
}
