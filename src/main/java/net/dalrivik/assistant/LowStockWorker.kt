/*
 * Runs one blocking low-stock check per WorkManager run; any exception returns retry, so
 * WorkManager reschedules failures rather than ending the work.
 */
package net.dalrivik.assistant

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** 后台定期轮询低库存；失败时交给 WorkManager 重试。 */
class LowStockWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result = try {
        Poller.checkOnceBlocking(applicationContext); Result.success()
    } catch (e: Exception) { Result.retry() }
}
