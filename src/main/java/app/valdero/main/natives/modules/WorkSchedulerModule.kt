package app.valdero.main.natives.modules

import app.valdero.main.di.container.Container
import app.valdero.main.di.service.WorkScheduler
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class WorkSchedulerModule(
    reactApplicationContext: ReactApplicationContext,
    container: Container
): ReactContextBaseJavaModule(reactApplicationContext) {
    override fun getName(): String {
        return "WorkSchedulerModule"
    }

    /**
     * Resolved at construction under "work_scheduler". A missing registration fails when the
     * module is created.
     */
    val workScheduler = (container.resolve("work_scheduler") as WorkScheduler)

    @ReactMethod
    fun scheduleAutostartDetection() {
        this.workScheduler.scheduleAutostartDetection()
    }

    /**
     * The JS name says "deschedule" while the scheduler method says "cancel". Both pairs map one
     * to one.
     */
    @ReactMethod
    fun descheduleAutostartDetection() {
        this.workScheduler.cancelAutostartDetection()
    }

    @ReactMethod
    fun scheduleReachabilityTransmission() {
        this.workScheduler.scheduleReachabilityTransmission()
    }

    @ReactMethod
    fun descheduleReachabilityTransmission() {
        this.workScheduler.cancelReachabilityTransmission()
    }
}
