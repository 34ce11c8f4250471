/*
 * Starts and inspects the app's foreground service and processes for the modules and workers that
 * resolve it from the container. A stop request goes out as a broadcast on the shared bridge,
 * which the running service listens for.
 */
package app.valdero.main.di.service

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import android.os.Process
import app.valdero.main.natives.services.ForegroundService

class AppState(val foregroundServiceActive: Boolean, val taskActive: Boolean, val taskTop: Boolean)

class ServiceManager(private val context: Context, private val bus: BroadcastBridge) {

    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    fun startForeground() {
        context.startForegroundService(Intent(context, ForegroundService::class.java))
    }

    /** The worker's launch when neither a task nor the service runs: the same foreground service. */
    fun startAutostartDetection() = startForeground()

    fun sendKillRequest() {
        bus.sendBroadcast(Intent("KILL_REQUESTED"))
    }

    /** Kills every process of this app, the calling one last. */
    fun killAppProcesses() {
        // sortedBy on a Boolean puts false first, so pids [own, 17] become [17, own] and this
        // process is killed after the others.
        activityManager.runningAppProcesses.orEmpty()
            .sortedBy { it.pid == Process.myPid() }
            .forEach { Process.killProcess(it.pid) }
    }

    /**
     * A null running instance, or one not in the foreground, gives type 0 and so false; taskTop
     * counts only this process at IMPORTANCE_FOREGROUND.
     */
    fun getAppState() = AppState(
        foregroundServiceActive = (ForegroundService.running?.foregroundServiceType ?: 0) != 0,
        taskActive = activityManager.appTasks.isNotEmpty(),
        taskTop = activityManager.runningAppProcesses.orEmpty().any {
            it.pid == Process.myPid() && it.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    )
}
