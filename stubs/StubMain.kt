// StubMain.kt — starts the stubs by hand: the store back end (BackEnd, replaces the store server) on args[0]
// (default 8080) and the ComfyUI stand-in (AiStandIn) on args[1] (default 8188), prints both URLs, then blocks.
package net.dalrivik.assistant.stubs

fun main(args: Array<String>) {
    val backEnd = BackEnd(args.getOrNull(0)?.toInt() ?: 8080).start()
    val ai = AiStandIn(args.getOrNull(1)?.toInt() ?: 8188).start()
    println("back end: ${backEnd.base}")
    println("AI stand-in: ${ai.base}")
    Thread.currentThread().join()
}
