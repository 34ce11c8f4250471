/*
 * WorkManager starts this worker rather than React Native, so the worker cannot reach the
 * package's container and builds its own. Each run adds one row to the jobs table.
 */
package app.valdero.main.natives.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.valdero.main.di.container.Container
import app.valdero.main.di.container.ProviderRegistry
import app.valdero.main.di.factories.InstanceProvider
import app.valdero.main.di.service.JobsManager

/** Queues a reachability job, with the run's time in milliseconds, for the JavaScript side to transmit. */
class ReachabilityTransmissionWorker(context: Context, params: WorkerParameters)
    : Worker(context, params) {

    override fun doWork(): Result {
        // Built on the application context, its JobsManager opens the same jobs.db that the
        // modules read.
        val container = Container().also {
            it.register("context", InstanceProvider(applicationContext))
        }
        ProviderRegistry.registerAll(container)

        (container.resolve("jobs_manager") as JobsManager)
            .addJob("reachability_transmission", System.currentTimeMillis().toString())
        // Success leaves the periodic work scheduled for its next run.
        return Result.success()
    }
}
