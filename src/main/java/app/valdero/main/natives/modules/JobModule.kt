package app.valdero.main.natives.modules

import android.content.Context
import android.content.Intent
import android.util.Log
import app.valdero.main.di.container.Container
import app.valdero.main.di.service.BroadcastBridge
import app.valdero.main.di.service.JobsManager
import app.valdero.main.di.service.ServiceManager
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class JobModule(
    reactApplicationContext: ReactApplicationContext,
    container: Container
) : ReactContextBaseJavaModule(reactApplicationContext) {

    private val TAG = "JobModule"

    /**
     * Dependencies are resolved once, at construction, by string key. A missing registration or a
     * different type fails the cast when the module is created, not when a method is called.
     */
    val jobsManager = (container.resolve("jobs_manager") as JobsManager)
    val serviceManager = (container.resolve("service_manager") as ServiceManager)
    val bus: BroadcastBridge = (container.resolve("bus") as BroadcastBridge)
    /**
     * The preferences file and the flag inside it are both named "unsafe_exit". isSafeExit,
     * makeSafeExit and watchUnsafeExit are this module's only readers and writers of it.
     */
    val sharedPref = (container.resolve("context") as Context)
            .getSharedPreferences("unsafe_exit", Context.MODE_PRIVATE)

    @ReactMethod
    fun flashAll(successCallback: Callback) {
        try {
            jobsManager.clearJobs()
            successCallback.invoke(true)
        } catch (e: Throwable) {
            successCallback.invoke(false)
        }
    }

    fun flashFrom(timestamp: Int) {

    }

    @ReactMethod
    fun flashTill(timestamp: Int, successCallback: Callback) {
        try {
            jobsManager.deleteJobsTill(timestamp)
            successCallback.invoke(true)
        } catch (e: Throwable) {
            successCallback.invoke(false)
        }

    }

    @ReactMethod
    fun getJobs(successCallback: Callback, errorCallback: Callback? = null) {
        try {
            successCallback.invoke(jobsManager.getJobs())
        } catch (e: Throwable) {
            errorCallback?.invoke("Error retrieving jobs.")
        }

    }

    @ReactMethod
    fun getJobsSince(successCallback: Callback) {
        try {
            successCallback.invoke(jobsManager.getNewJobs())
        } catch (e: Throwable) {
            // On failure only a log line is written, so the JS caller never hears back.
            Log.e(TAG, "Failed to fetch getJobsSince")
        }
    }

    @ReactMethod
    fun getJobsSinceString(successCallback: Callback) {
        try {
            successCallback.invoke(jobsManager.serializeNewJobs())
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to fetch getJobsSinceString")
        }
    }

    override fun getName(): String {
        return "JobModule"
    }

    @ReactMethod
    fun isSafeExit(callback: Callback) {
        try {
            // Two arguments: the stored flag (false if never written) and whether the read
            // succeeded.
            callback.invoke(sharedPref.getBoolean("unsafe_exit", false), true)
        } catch (e: java.lang.Error) {
            callback.invoke(false, false)
        }
    }

    @ReactMethod
    fun killService(callback: Callback) {
        try {
            Log.d(TAG, "Got a kill request")
            // The intent carries only the action, so receivers must match the exact string
            // "KILL_REQUESTED".
            bus.sendBroadcast(
                Intent().apply {
                    action = "KILL_REQUESTED"
                }
            )
            callback.invoke(true)
        } catch (e: java.lang.Error) {
            callback.invoke(false)
        }
    }

    @ReactMethod
    fun makeSafeExit(callback: Callback) {
        try {
            // This stores true and watchUnsafeExit stores false, and isSafeExit reports the stored
            // value unchanged. apply() writes asynchronously, so the callback fires before the
            // value is on disk.
            val editor = sharedPref.edit()
            editor.putBoolean("unsafe_exit", true)
            editor.apply()

            callback.invoke(true)
        } catch (e: java.lang.Error) {
            callback.invoke(false)
        }
    }

    @ReactMethod
    fun scheduleJob(name: String, payload: String) {
        // There is no callback and no catch here. A failure in addJob goes to the bridge, and the
        // log line only follows a successful add.
        jobsManager.addJob(name, payload)
        Log.d(TAG, "Scheduling job $name $payload")
    }

    @ReactMethod
    fun startService(callback: Callback) {
        try {
            serviceManager.startForeground()
            callback.invoke(true)
        } catch (e: Throwable) {
            callback.invoke(false)
        }
    }

    @ReactMethod
    fun watchUnsafeExit(callback: Callback) {
        try {
            val editor = sharedPref.edit()
            editor.putBoolean("unsafe_exit", false)
            editor.apply()

            callback.invoke(true)
        } catch (e: java.lang.Error) {
            callback.invoke(false)
        }
    }

    companion object {

        private const val JOB_ADDED: String = "job_added"

        val jobAdded: String
            get() = JOB_ADDED
    }
}
