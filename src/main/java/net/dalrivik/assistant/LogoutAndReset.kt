/*
 * Logs out, cancels the unique poll job, zeroes both badge counters, then clears the auth flag so
 * the UI returns to login.
 */
package net.dalrivik.assistant

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.work.WorkManager

suspend fun logoutAndReset(ctx: Context, auth: MutableState<Boolean>) {
    Api.logout()
    // 取消定时后台轮询 + 清空角标/红点，并切回登录
    WorkManager.getInstance(ctx).cancelUniqueWork("low_stock_poll")
    AppState.lowCount.value = 0
    AppState.noticeUnread.value = 0
    auth.value = false
}
