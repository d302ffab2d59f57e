package net.dalrivik.assistant

import android.content.Context

// 在协程里加载一次身份信息
suspend fun loadIdentitiesOnce(ctx: Context) = rootLoadIdentities(ctx)
