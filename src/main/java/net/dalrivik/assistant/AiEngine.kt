/*
 * Turns a dish photo into a restyled food-photography image by calling a remote image-editing
 * engine over HTTP. enhance runs the steps in a fixed order: crop the JPEG to a square, upload it
 * and keep the returned file name, submit a node graph that loads that file, poll for the job's
 * output and re-encode it as JPEG. All requests share one OkHttp client and the mutable base URL.
 * Every failure a user should see is raised as AiFail with a readable message.
 */
package net.dalrivik.assistant

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.random.Random

/**
 * 菜品照 AI 美食摄影升级（Qwen-Image-Edit-2511 + 4 步）。
 *
 * 流程：先居中裁成 1:1 正方形 → 上传至引擎输入目录 → 4 步推理提交 → 轮询历史取回结果 → 返回增强图 JPEG。
 */
object AiEngine {
    // 1:1 正方形，边长 1024。
    const val SQ_W = 1024
    const val SQ_H = 1024

    const val DEFAULT = "http://192.168.1.126:18020"
    /**
     * Prefixes every request URL; load replaces it from preferences and save overwrites it, so
     * later calls go to the new engine.
     */
    var base = DEFAULT

    // 读超时较长（等待推理），连接超时较短。
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()
    }

    /**
     * A missing key falls back to DEFAULT, and unlike save this value is not trimmed.
     */
    fun load(ctx: Context) { base = ctx.getSharedPreferences("assistant", Context.MODE_PRIVATE).getString("aiBase", DEFAULT) ?: DEFAULT }
    fun save(ctx: Context, v: String) {
        base = v.trimEnd('/')
        ctx.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putString("aiBase", base).apply()
    }

    /**
     * 输入原始菜品照 JPEG，返回增强后的 JPEG。在 IO 调度器上执行。
     */
    suspend fun enhance(jpeg: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        // Each step needs the previous result: the uploaded name feeds the graph, and the prompt
        // id feeds polling.
        val name = upload(centerCropSquare(jpeg))
        val pid = submit(name, SQ_W, SQ_H)
        val png = awaitResult(pid)
        toJpeg(png, 85)
    }

    /** 菜品照居中裁成 1:1 正方形。 */
    private fun centerCropSquare(jpeg: ByteArray): ByteArray {
        // decodeByteArray returns null for bytes it cannot read, which becomes an AiFail instead
        // of a crash further on.
        val src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: throw AiFail("無法解碼菜品照片")
        try {
            // The square side is the shorter edge, centred. For 4000×3000 it gives s=3000, x=500,
            // y=0; a side above SQ_W is then scaled down to SQ_W×SQ_H.
            val s = minOf(src.width, src.height)
            val x = (src.width - s) / 2
            val y = (src.height - s) / 2
            // Only sides larger than SQ_W are scaled, by 1024/3000 ≈ 0.341 for a 3000 side. A
            // 800×600 photo keeps its 600×600 crop without upscaling.
            val m = Matrix().apply { if (s > SQ_W) setScale(SQ_W / s.toFloat(), SQ_H / s.toFloat()) }
            val sq = Bitmap.createBitmap(src, x, y, s, s, m, true)
            val out = ByteArrayOutputStream()
            sq.compress(Bitmap.CompressFormat.JPEG, 92, out)
            sq.recycle()
            return out.toByteArray()
        } finally {
            // The source bitmap is freed even when cropping or compressing throws.
            src.recycle()
        }
    }

    private fun toJpeg(bytes: ByteArray, quality: Int): ByteArray {
        // If the engine's bytes cannot be decoded, they are returned unchanged rather than
        // failing.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = 1 })
            ?: return bytes
        try {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            return out.toByteArray()
        } finally {
            bmp.recycle()
        }
    }

    /** POST /upload/image，返回引擎保存后的文件名（LoadImage 输入）。 */
    private fun upload(jpeg: ByteArray): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", "dish.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val resp = client.newCall(Request.Builder().url("$base/upload/image").post(body).build()).execute()
        resp.use { r ->
            val s = r.body?.string() ?: throw AiFail("連不上 AI 引擎（上傳）")
            if (!r.isSuccessful) throw AiFail("AI 引擎拒絕上傳（${r.code}）")
            // optString gives an empty string when "name" is absent, which the next line rejects.
            val name = JSONObject(s).optString("name")
            if (name.isEmpty()) throw AiFail("AI 引擎上傳返回異常")
            return name
        }
    }

    /** 提交 4 步工作流，返回 prompt_id。失败时附上 node_errors 中的节点号。 */
    private fun submit(imgName: String, w: Int, h: Int): String {
        val wf = buildWorkflow(imgName, w, h, PROMPT)
        val resp = client.newCall(
            Request.Builder().url("$base/prompt")
                .post(JSONObject().put("prompt", wf).toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        ).execute()
        resp.use { r ->
            val s = r.body?.string() ?: throw AiFail("連不上 AI 引擎（提交）")
            if (!r.isSuccessful) {
                // On a rejected submit, node_errors is read from the body, so that body must parse
                // as JSON.
                val ne = JSONObject(s).optJSONObject("node_errors")
                val names = ne?.names()
                val detail = if (names != null && names.length() > 0)
                    "（" + (0 until names.length()).joinToString(",") { names.optString(it) } + "）" else ""
                throw AiFail("AI 引擎拒絕任務$detail，引擎可能正在更新")
            }
            val pid = JSONObject(s).optString("prompt_id")
            if (pid.isEmpty()) throw AiFail("AI 引擎未返回任務號")
            return pid
        }
    }

    /** 轮询 /history/{pid}，拿到 SaveImage(节点12) 的图后 GET /view 取回字节（PNG）。每 3 秒一次，最多 100 次（约 5 分钟）。 */
    private suspend fun awaitResult(pid: String): ByteArray {
        // The wait comes before each check, so the first check happens after 3 s. Each return@use
        // ends only the current attempt, and polling goes on while the record or image is not
        // there yet.
        repeat(100) {
            delay(3000)
            val r = client.newCall(Request.Builder().url("$base/history/$pid").build()).execute()
            r.use { resp ->
                val s = resp.body?.string() ?: return@use
                val rec = JSONObject(s).optJSONObject(pid) ?: return@use
                // A job the engine marks as failed stops polling at once instead of waiting for
                // the timeout.
                if (rec.optJSONObject("status")?.optString("status_str") == "error")
                    throw AiFail("AI 生成失敗（引擎忙或顯存不足，請稍後重試）")
                // Only the first image from node "12", the SaveImage node in buildWorkflow, is
                // fetched.
                val img = rec.optJSONObject("outputs")?.optJSONObject("12")?.optJSONArray("images")
                    ?.optJSONObject(0) ?: return@use
                val url = "$base/view?filename=${img.optString("filename")}&subfolder=${img.optString("subfolder")}&type=${img.optString("type")}"
                client.newCall(Request.Builder().url(url).build()).execute().use { v ->
                    val bytes = v.body?.bytes()
                    // An empty or missing download does not end the loop; the next round polls
                    // history again.
                    if (bytes != null && bytes.isNotEmpty()) return bytes
                }
            }
        }
        throw AiFail("AI 生成超時（引擎可能在排隊），請稍後重試")
    }

    /**
     * The message is meant to be shown to the user as it stands.
     */
    class AiFail(msg: String) : Exception(msg)

    // ===== 工作流 =====

    private fun ref(id: String) = org.json.JSONArray().put(id).put(0)
    private fun node(type: String, inputs: JSONObject) = JSONObject().put("class_type", type).put("inputs", inputs)

    /**
     * Node ids are the keys that ref points to, so renumbering a node means updating each ref to
     * it and the "12" lookup in awaitResult. The prompt encoding conditioned on the image is the
     * positive input, and its zeroed copy is the negative. Sampling starts from the encoded photo,
     * not from empty noise.
     */
    private fun buildWorkflow(imgName: String, w: Int, h: Int, prompt: String): JSONObject {
        val n = JSONObject()
        n.put("1", node("UNETLoader", JSONObject().put("unet_name", "qwen_image_edit_2511_int8_convrot.safetensors").put("weight_dtype", "default")))
        n.put("2", node("CLIPLoader", JSONObject().put("clip_name", "qwen_2.5_vl_7b_fp8_scaled.safetensors").put("type", "qwen_image")))
        n.put("3", node("VAELoader", JSONObject().put("vae_name", "qwen_image_vae.safetensors")))
        n.put("4", node("LoadImage", JSONObject().put("image", imgName)))
        n.put("5", node("TextEncodeQwenImageEdit", JSONObject().put("clip", ref("2")).put("vae", ref("3")).put("image", ref("4")).put("prompt", prompt)))
        n.put("6", node("ConditioningZeroOut", JSONObject().put("conditioning", ref("5"))))
        n.put("7", node("VAEEncode", JSONObject().put("pixels", ref("4")).put("vae", ref("3"))))
        n.put("8", node("ModelSamplingAuraFlow", JSONObject().put("model", ref("1")).put("shift", 3.1)))
        n.put("9", node("LoraLoaderModelOnly", JSONObject().put("model", ref("8")).put("lora_name", "Qwen-Image-Edit-2511-Lightning-4steps-V1.0-bf16.safetensors").put("strength_model", 1.0)))
        n.put("10", node("KSampler", JSONObject()
            .put("model", ref("9")).put("positive", ref("5")).put("negative", ref("6")).put("latent_image", ref("7"))
            .put("seed", Random.nextLong(1, Long.MAX_VALUE)).put("steps", 4).put("cfg", 1.0)
            .put("sampler_name", "euler").put("scheduler", "simple").put("denoise", 0.70)))
        n.put("11", node("VAEDecode", JSONObject().put("samples", ref("10")).put("vae", ref("3"))))
        n.put("12", node("SaveImage", JSONObject().put("images", ref("11")).put("filename_prefix", "wd_app")))
        return n
    }

    // 提示词
    private const val PROMPT = "将这张美食照片转换为专业餐厅菜单级美食摄影。画面中菜品摆放在深棕色牛皮纸质感的台面上，旁边点缀少量与这道菜相关的食材（如几片新鲜辣椒、一小碟蘸料），台面的牛皮纸纹理向后柔和延伸虚化。严格保持菜品本身——食材种类、分量、颜色、摆盘位置与容器——完全不变。只提升摄影质感——温暖柔和的侧向打光、食物表面自然油润光泽、克制的景深虚化。画面中绝对不要出现人物、手、脸、文字、水印或餐具道具。"
}
