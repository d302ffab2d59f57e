/*
 * Outcome of a backend call: parsed reply (code, msg, data), failure message, or expired session.
 */
package net.dalrivik.assistant

import com.google.gson.JsonObject

sealed class ApiResult {
    class Ok(val code: Int, val msg: String, val data: JsonObject?) : ApiResult() {
        override fun toString() = "Ok(code=$code,msg=$msg)"
    }
    class NetError(val message: String) : ApiResult()
    object AuthExpired : ApiResult()
}
