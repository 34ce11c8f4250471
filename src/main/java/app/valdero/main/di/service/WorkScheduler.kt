/*
 * Schedules and cancels the app's two periodic workers under fixed unique names. Each schedule and
 * cancel pair must use the same name, or the cancel would not find the work.
 */
package app.valdero.main.di.service

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.valdero.main.natives.workers.AutostartDetectionWorker
import app.valdero.main.natives.workers.ReachabilityTransmissionWorker
import java.util.concurrent.TimeUnit

/** Unique periodic work through WorkManager; scheduling again keeps the work already there. */
class WorkScheduler(private val context: Context) {

    fun scheduleAutostartDetection() = schedule("autostart_detection", AutostartDetectionWorker::class.java)

    fun cancelAutostartDetection() = cancel("autostart_detection")

    fun scheduleReachabilityTransmission() =
        schedule("reachability_transmission", ReachabilityTransmissionWorker::class.java)

    fun cancelReachabilityTransmission() = cancel("reachability_transmission")

    /**
     * The period is 15 minutes, the shortest WorkManager allows; with KEEP, a second call leaves
     * the single enqueued work already under that name.
     */
    private fun schedule(name: String, worker: Class<out ListenableWorker>) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            name,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(worker, 15, TimeUnit.MINUTES).build()
        )
    }

    /**
     * A name that has no work leaves nothing changed.
     */
    private fun cancel(name: String) {
        WorkManager.getInstance(context).cancelUniqueWork(name)
    }
}
