/*
 * Posts one staff stocktake count, clears the busy flag, and on a non-null result reports the
 * outcome, clears the target and reloads the list.
 */
package net.dalrivik.assistant

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun submitStocktake(
    m: MaterialRow,
    v: Double?,
    busy: MutableState<Boolean>,
    target: MutableState<MaterialRow?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    list: MutableState<List<MaterialRow>>
) {
    val d = Api.apiData("/material/postStocktakeForStaff", mapOf("material_id" to m.id, "counted_qty" to v), {
        busy.value = false; ToastBus.show(it, "err")
    })
    busy.value = false
    if (d != null) {
        val changed = d.int("changed"); val diff = d.num("diff")
        // A changed value of 0 shows the no-change toast; otherwise a positive diff gets a plus
        // sign, so diff 2 shows +2 and the unit.
        ToastBus.show(if (changed == 0) "帳實一致，無需修正" else "已修正：${if (diff > 0) "+" else ""}${qty(diff)} ${m.unit}", "ok")
        target.value = null
        reload(scope, loading, list)
    }
}
