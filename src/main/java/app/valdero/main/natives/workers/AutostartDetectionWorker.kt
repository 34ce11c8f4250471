package app.valdero.main.natives.workers

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.valdero.main.di.container.Container
import app.valdero.main.di.container.ProviderRegistry
import app.valdero.main.di.factories.InstanceProvider
import app.valdero.main.di.service.ServiceManager
import com.reactnativecommunity.asyncstorage.next.Entry
import com.reactnativecommunity.asyncstorage.next.StorageModule
import kotlinx.coroutines.runBlocking

class AutostartDetectionWorker(context: Context, params: WorkerParameters)
    : Worker(context, params) {

    override fun doWork(): Result {
        Log.d("AUTOST_D_WORKER", "Starting worker.")

        // Each run builds its own container with the application context under "context", the same
        // key the modules resolve.
        val container = Container().also {
            it.register("context", InstanceProvider(applicationContext))
        }

        // register all providers
        ProviderRegistry.registerAll(container)

        val storage = StorageModule.getStorageInstance(applicationContext)
        val serviceManager = (container.resolve("service_manager") as ServiceManager)

        // State is read once, and both blocks below act on this snapshot.
        val appState = serviceManager.getAppState()

        /**
         * App is in background: the task is active, but not on top, and no foreground service
         * runs. In such cases increment the background active count. If background is active
         * 2 times in a row, we reset the count back to 0 and kill the process.
         */
        runBlocking {
            when {
                // Example run: key absent gives "1"; then "1" plus 1 is 2, so "0" is written and
                // processes are killed. Two consecutive background-only runs trigger the kill, and
                // any other state resets the count to "0".
                !appState.taskTop && appState.taskActive && !appState.foregroundServiceActive -> {
                    val backgroundActiveCount = storage.getValues(listOf("BACKGROUND_ACTIVE_COUNT"))

                    if (backgroundActiveCount.isEmpty()) {
                        // Initialize to one
                        storage.setValues(listOf(Entry(
                                "BACKGROUND_ACTIVE_COUNT",
                                "1"
                        )))
                        Log.d("AUTOST_D_WORKER", "Initialized background active count = 1")
                    } else {
                        val count = backgroundActiveCount.first().value

                        // A null stored value counts as zero, so the result is 1.
                        val incrementedValue = count?.toInt()?.plus(1) ?: 1

                        Log.d("AUTOST_D_WORKER", "Background active count already initialized.")

                        Log.d("AUTOST_D_WORKER", "Incremented value = $incrementedValue")

                        if (incrementedValue >= 2) {
                            // Reset back to zero
                            storage.setValues(listOf(Entry(
                                    "BACKGROUND_ACTIVE_COUNT",
                                    "0"
                            )))
                            Log.d("AUTOST_D_WORKER", "Background twice in a row. Killing process.")
                            kotlinx.coroutines.delay(1000)
                            serviceManager.killAppProcesses()
                        } else {
                            val newValue = incrementedValue.toString()

                            storage.setValues(listOf(Entry(
                                    "BACKGROUND_ACTIVE_COUNT",
                                    newValue
                            )))
                            Log.d("AUTOST_D_WORKER", "Committing Increment = $newValue")
                        }

                    }

                }
                else -> {
                    // reset the count
                    storage.setValues(listOf(Entry(
                            "BACKGROUND_ACTIVE_COUNT",
                            "0"
                    )))
                    Log.d("AUTOST_D_WORKER", "Condition mismatch, resetting background active count value = 0.")
                }
            }
        }

        // See if there are any activities
        if (!appState.taskActive && !appState.foregroundServiceActive) {
            Log.d("AUTOST_D_WORKER", "Launching service.")

            runBlocking {
                val curDateTime = System.currentTimeMillis()

                // Timestamps are stored as "0" followed by the milliseconds, e.g. 1234 becomes
                // "01234". Readers must accept the leading zero.
                val currentTimeStamp = "0$curDateTime"
                Log.d("AUTOST_D_WORKER", "Activities present, settings last foreground activity time = $curDateTime")
                storage.setValues(listOf(Entry(
                        "LAST_BACKGROUND_RUN_AT",
                        currentTimeStamp
                )))
            }

            serviceManager.startAutostartDetection()
        } else {
            // Update last foreground run
            runBlocking {
                val curDateTime = System.currentTimeMillis()

                val currentTimeStamp = "0$curDateTime"
                Log.d("AUTOST_D_WORKER", "Activities present, settings last foreground activity time = $curDateTime")
                storage.setValues(listOf(Entry(
                        "LAST_FOREGROUND_ACTIVITY_AT",
                        currentTimeStamp
                )))
            }
        }

        // Success is always returned, so WorkManager never retries a run.
        return Result.success()
    }
}
