/*
 * Schedules LowStockWorker as a unique periodic job every 15 minutes, which runs only while a
 * network connection is available.
 */
package net.dalrivik.assistant

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** 低庫存輪詢（每 15 分鐘；用 WorkManager unique periodic 排程，避免重複）。 */
object WorkPoll {
    fun start(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<LowStockWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already queued "low_stock_poll" job untouched, so calling start
        // repeatedly does not reset its schedule.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "low_stock_poll", ExistingPeriodicWorkPolicy.KEEP, req)
    }
}
