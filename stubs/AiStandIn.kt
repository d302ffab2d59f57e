// AiStandIn.kt — a plain stand-in for the ComfyUI renderer behind the app's AI photo enhancer (AiEngine.kt):
// /upload/image, /prompt (checks the workflow and the model files), /history/{id}, /view. It renders nothing:
// a job's output is the uploaded picture re-encoded as PNG. In memory, 127.0.0.1 only.
package net.dalrivik.assistant.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class AiStandIn(port: Int = 0, val models: Set<String> = DEFAULT_MODELS) {
    companion object {
        val DEFAULT_MODELS = setOf("qwen_image_edit_2511_int8_convrot.safetensors", "qwen_2.5_vl_7b_fp8_scaled.safetensors",
            "qwen_image_vae.safetensors", "Qwen-Image-Edit-2511-Lightning-4steps-V1.0-bf16.safetensors")
    }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"
    val inputs = HashMap<String, ByteArray>()
    val outputs = HashMap<String, ByteArray>()
    /** prompt_id -> output file name */
    val history = LinkedHashMap<String, String>()

    init {
        server.executor = Executors.newFixedThreadPool(4) { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex -> try { synchronized(this) { handle(ex) } } catch (e: Exception) {
            ex.json(400, mapOf("error" to mapOf("type" to "invalid_request", "message" to e.toString()), "node_errors" to JsonObject()))
        } finally { ex.close() } }
    }

    fun start(): AiStandIn = apply { server.start() }
    fun stop() { server.stop(0); (server.executor as ExecutorService).shutdown() }

    private fun handle(ex: HttpExchange) {
        val p = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when {
            post && p == "/upload/image" -> {
                val (fn, b) = multipart(ex.requestBody.readBytes(), ex, "image") ?: throw IllegalArgumentException("no image part")
                // ComfyUI keeps the uploaded file's name and reads the subfolder and type fields,
                // whereas this stub adds a random eight-character prefix and always answers type
                // input with an empty subfolder.
                val name = UUID.randomUUID().toString().take(8) + "_" + fn.substringAfterLast('/').ifEmpty { "image.png" }
                inputs[name] = b
                ex.json(200, mapOf("name" to name, "subfolder" to "", "type" to "input"))
            }
            post && p == "/prompt" -> {
                val wf = JsonParser.parseString(String(ex.requestBody.readBytes(), Charsets.UTF_8)).asJsonObject.getAsJsonObject("prompt")
                    ?: throw IllegalArgumentException("no prompt")
                val errs = LinkedHashMap<String, MutableList<String>>()
                fun bad(id: String, msg: String) { errs.getOrPut(id) { mutableListOf() } += msg }
                fun node(id: String) = wf.get(id) as? JsonObject
                fun type(id: String) = node(id)?.get("class_type").s()
                val img = node("4")?.getAsJsonObject("inputs")?.get("image").s()
                val pic = inputs[img]?.let { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }
                // ComfyUI checks every node against its node definitions, with no fixed ids,
                // whereas this stub checks only nodes 4 and 12 and the four model-name inputs.
                if (type("4") != "LoadImage") bad("4", "node 4 must be LoadImage")
                else if (pic == null) bad("4", "Invalid image file: $img")
                if (type("12") != "SaveImage") bad("12", "node 12 must be SaveImage")
                for (id in wf.keySet()) for (k in listOf("unet_name", "clip_name", "vae_name", "lora_name")) {
                    val v = node(id)?.getAsJsonObject("inputs")?.get(k) ?: continue
                    if (v.s() !in models) bad(id, "Value not in list: $k: '${v.s()}' not in $models")
                }
                if (errs.isNotEmpty()) return ex.json(400, mapOf(
                    "error" to mapOf("type" to "prompt_outputs_failed_validation", "message" to "Prompt outputs failed validation", "details" to ""),
                    "node_errors" to errs.mapValues { (id, l) -> mapOf("errors" to l.map { mapOf("type" to "invalid_input", "message" to it) },
                        "class_type" to type(id)) }))
                val prefix = node("12")?.getAsJsonObject("inputs")?.get("filename_prefix").s()?.substringAfterLast('/') ?: "ComfyUI"
                val pid = UUID.randomUUID().toString()
                val file = "%s_%05d_.png".format(prefix, history.size + 1)
                outputs[file] = encode(pic!!, "png")
                // ComfyUI adds a prompt to history only after running it from its queue, whereas
                // here the entry exists before /prompt answers, so the first /history poll already
                // succeeds.
                history[pid] = file
                ex.json(200, mapOf("prompt_id" to pid, "number" to history.size - 1, "node_errors" to JsonObject()))
            }
            p.startsWith("/history/") -> {
                val id = p.removePrefix("/history/")
                ex.json(200, history[id]?.let { mapOf(id to mapOf("status" to mapOf("status_str" to "success", "completed" to true),
                    "outputs" to mapOf("12" to mapOf("images" to listOf(mapOf("filename" to it, "subfolder" to "", "type" to "output"))))))
                } ?: JsonObject())
            }
            p == "/view" -> {
                val b = if ((query["type"] ?: "output") == "output") outputs[query["filename"]] else null
                if (b == null) ex.notFound() else ex.reply(200, b, "image/png")
            }
            else -> ex.notFound()
        }
    }
}
