package app.valdero.main.natives.modules

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.util.Log
import app.valdero.main.di.container.Container
import app.valdero.main.di.service.ServiceManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

class ServiceModule(
    reactApplicationContext: ReactApplicationContext,
    container: Container
) : ReactContextBaseJavaModule(reactApplicationContext) {

    private val serviceManager = (container.resolve("service_manager") as ServiceManager)

    override fun getName(): String {
        return "ServiceModule"
    }

    @ReactMethod
    fun log(message: String = "---------------------") {
        Log.d("VALDERO_SERVICE", message)
    }

    @ReactMethod
    fun selfKill() {
        val am = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Only a process named exactly "app.valdero.main" is signalled. Processes with a suffixed
        // name do not match. If that is the calling process, this call does not return.
        val procInfos = am.runningAppProcesses
        for (i in procInfos.indices) {
            if (procInfos[i].processName == "app.valdero.main") {
                Process.sendSignal(procInfos[i].pid, Process.SIGNAL_KILL)
            }
        }
    }

    @ReactMethod
    fun start() {
        serviceManager.startForeground()
    }

    @ReactMethod
    fun status(promise: Promise) {
        val state = this.serviceManager.getAppState()
        val outputData = WritableNativeMap()
        outputData.putBoolean("foregroundServiceActive", state.foregroundServiceActive)
        outputData.putBoolean("taskActive", state.taskActive)
        // The JS key "taskOnTop" is filled from taskTop. The other two keys keep the field names.
        outputData.putBoolean("taskOnTop", state.taskTop)

        promise.resolve(outputData)
    }

    @ReactMethod
    fun stop() {
        // stop sends a kill request through the service manager; start calls startForeground
        // directly.
        serviceManager.sendKillRequest()
    }
}
