package net.dalrivik.assistant

import android.content.Context

// 单次轮询（协程里直接调）
fun pollOnce(ctx: Context): Boolean = Poller.checkOnceBlocking(ctx)
