/*
 * Sends JSON POST requests to the backend under Server.base + "/api" through one shared OkHttp
 * client and turns each reply's JSON envelope (code, msg, data) into an ApiResult. api and
 * apiBlockingPublic both serialize params with Gson into apiBlocking, and api runs it on
 * Dispatchers.IO. apiData narrows a result to its data when code is 200 and reports other failures
 * through onErr. uploadImage, logout and fetchBytes reuse the same client, so every call shares
 * one cookie jar, and a code of 101 from api or uploadImage fires onAuthExpired first.
 */
package net.dalrivik.assistant

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Api {

    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Volatile because it is read on whichever thread runs the request, an IO thread for api and
     * uploadImage, so the callback also runs there rather than on the main thread.
     */
    @Volatile
    var onAuthExpired: (() -> Unit)? = null

    /**
     * Built on first use; one instance keeps the connection pool and cookie jar common to all
     * requests here, with a 10 s connect and 60 s read limit.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(PersistCookieJar())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    private val gson = Gson()

    suspend fun api(path: String, params: Map<String, Any?> = emptyMap()): ApiResult =
        withContext(Dispatchers.IO) {
            apiBlocking(path, gson.toJson(params))
        }

    /**
     * Only a failed execute, an unparsable body or code 101 yield something other than Ok; any
     * other code, including errors, comes back as Ok for the caller to inspect.
     */
    private fun apiBlocking(path: String, jsonBody: String): ApiResult {
        val body = jsonBody.toRequestBody(JSON)
        val req = Request.Builder().url(Server.base + "/api" + path).post(body).build()
        // Connection, DNS and timeout exceptions are logged and returned as a value, so callers
        // never see them thrown.
        val response = try {
            client.newCall(req).execute()
        } catch (e: Exception) {
            Log.e("ASSISTANT", "api $path net fail: ${e.javaClass.simpleName}: ${e.message}", e)
            return ApiResult.NetError("網絡異常，請檢查連接")
        }
        // use is inline, so the early returns below still close the response.
        return response.use { res ->
            val text = res.body?.string().orEmpty()
            val root = try {
                JsonParser.parseString(text).asJsonObject
            } catch (e: Exception) {
                null
            }
            // An empty body parses to JSON null and a body such as "[]" to an array; both fail
            // asJsonObject and end here.
            if (root == null) return ApiResult.NetError("接口返回異常：$path")
            // A reply without code becomes -1, which apiData then treats as a failure.
            val code = root.get("code")?.asInt ?: -1
            if (code == 101) {
                onAuthExpired?.invoke()
                return ApiResult.AuthExpired
            }
            // A msg that is an object, array or JSON null is read as "", and data that is no object
            // as null.
            val msg = root.get("msg")?.let { if (it.isJsonPrimitive) it.asString else null } ?: ""
            val data = root.get("data") as? JsonObject
            ApiResult.Ok(code, msg, data)
        }
    }

    /**
     * Example: {"code":500,"msg":""} passes the path-based fallback text to onErr and returns
     * null. AuthExpired returns null without onErr, because onAuthExpired has already fired.
     */
    suspend fun apiData(
        path: String,
        params: Map<String, Any?> = emptyMap(),
        onErr: ((String) -> Unit)? = null,
    ): JsonObject? = when (val r = api(path, params)) {
        is ApiResult.Ok -> if (r.code == 200) r.data else {
            onErr?.invoke(r.msg.ifEmpty { "操作失敗：$path" }); null
        }
        is ApiResult.NetError -> { onErr?.invoke(r.message); null }
        ApiResult.AuthExpired -> null
    }

    /** 同步版 api() */
    fun apiBlockingPublic(path: String, params: Map<String, Any?>): ApiResult =
        apiBlocking(path, gson.toJson(params))

    /** 上傳圖片，欄位名 "image"
     *  成功時回傳 ApiResult.Ok(200)，data 內含 path */
    suspend fun uploadImage(bytes: ByteArray, name: String): ApiResult = withContext(Dispatchers.IO) {
        // One multipart part named "image", always labelled image/jpeg whatever the bytes are.
        val body = okhttp3.MultipartBody.Builder()
            .setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("image", name,
                bytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val req = Request.Builder().url(Server.base + "/api/upload/uploadImageForStaff").post(body).build()
        val response = try {
            client.newCall(req).execute()
        } catch (e: Exception) { return@withContext ApiResult.NetError("上傳失敗，請檢查網絡") }
        response.use { res ->
            val root = try { JsonParser.parseString(res.body?.string()).asJsonObject } catch (e: Exception) { null }
                ?: return@withContext ApiResult.NetError("上傳返回異常")
            val code = root.get("code")?.asInt ?: -1
            if (code == 101) { onAuthExpired?.invoke(); return@withContext ApiResult.AuthExpired }
            // A failed upload is still Ok, with the server's code and null data, so callers must
            // check code.
            if (code != 200) return@withContext ApiResult.Ok(code, root.get("msg")?.takeIf { it.isJsonPrimitive }?.asString ?: "上傳失敗", null)
            // A missing path becomes "", and only path is kept from the reply's data.
            val path = (root.get("data") as? JsonObject)?.get("path")?.asString.orEmpty()
            ApiResult.Ok(200, "", JsonObject().apply { addProperty("path", path) })
        }
    }

    /**
     * The logout request goes out through the client before the jar is cleared, and any exception
     * is swallowed so clearing always happens.
     */
    suspend fun logout() {
        try { api("/login/postLogout") } catch (e: Exception) {}
        PersistCookieJar.clear()
    }
}

/** 從後端取圖片位元組（相對路徑接 Server.base，帶同一 session）；失敗回 null。 */
suspend fun fetchBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
    // Anything starting with "http", including https, is used as is; other URLs are joined to
    // Server.base and sent as a GET with the shared cookies.
    val req = Request.Builder().url(if (url.startsWith("http")) url else Server.base + url).build()
    try {
        // Non-2xx responses and any exception both give null.
        Api.client.newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
    } catch (e: Exception) { null }
}
