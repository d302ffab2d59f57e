/*
 * Fetches a purchase's staff detail in the background and publishes it into shared Compose state;
 * each invoke launches a new coroutine in the given scope.
 */
package net.dalrivik.assistant

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PurchaseDetailLauncher(
    private val scope: CoroutineScope,
    private val purchase: JsonObject,
    private val detailDelegate: MutableState<JsonObject?>
) {
    operator fun invoke() {
        scope.launch {
            val d = Api.apiData("/material/getPurchaseInfoForStaff", mapOf("id" to purchase.int("id")))
            // A null response leaves the earlier detail value unchanged.
            if (d != null) detailDelegate.value = d
        }
    }
}
