/*
 * Tests the native modules through the same entry point React Native uses, under Robolectric.
 * Shadows set what Android reports about tasks, processes, services and work. Top-level helpers
 * capture callback arguments and set the app state. The tests then cover the job queue, the
 * service, the scheduler and the autostart detection worker's rules.
 */
package app.valdero.main

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Looper
import android.os.Process
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.valdero.main.natives.NativesPackage
import app.valdero.main.natives.modules.*
import app.valdero.main.natives.services.ForegroundService
import app.valdero.main.natives.workers.AutostartDetectionWorker
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.reactnativecommunity.asyncstorage.next.StorageModule
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

/** What JavaScript's callback receives. */
fun call(method: (Callback) -> Unit): List<Any?> {
    // This captures only a callback invoked before the method returns; a method that never calls
    // back yields an empty list.
    var got: List<Any?> = emptyList()
    method(Callback { args -> got = args.toList() })
    return got
}

/** The modules as React Native gets them, by their JS names. */
fun modules() = NativesPackage()
    .createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
    .associateBy { it.getName() }

/** Sets what Android reports: whether the app has a task, and whether its process is on top. */
fun setTask(active: Boolean, top: Boolean) {
    // The shadow lets the test choose what appTasks and runningAppProcesses return, which
    // getAppState reads.
    val am = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
    am.setAppTasks(if (active) listOf(ShadowAppTask.newInstance()) else emptyList())
    // The entry carries this process's pid because getAppState checks only that pid; FOREGROUND
    // makes taskTop true and CACHED makes it false.
    am.setProcesses(listOf(RunningAppProcessInfo("app.valdero.main", Process.myPid(), null).apply {
        importance = if (top) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
    }))
}

/**
 * create runs onCreate, which sets running and registers the kill receiver; startCommand puts the
 * service in the foreground, giving it a nonzero type.
 */
fun runService() = Robolectric.buildService(ForegroundService::class.java).create().startCommand(0, 1)

@RunWith(RobolectricTestRunner::class)
class NativesTest {
    private val modules = modules()
    private val jobs = modules["JobModule"] as JobModule
    private val service = modules["ServiceModule"] as ServiceModule
    private val scheduler = modules["WorkSchedulerModule"] as WorkSchedulerModule
    private val app = RuntimeEnvironment.getApplication()

    @Suppress("UNCHECKED_CAST")
    private fun jobs(method: (Callback) -> Unit) = call(method)[0] as List<Map<String, Any?>>

    private fun works(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    // Returns null for a key never stored, since getValues skips unset keys.
    private fun stored(key: String) = StorageModule.getStorageInstance(app).getValues(listOf(key)).singleOrNull()?.value

    // Runs the worker directly, without scheduling, so each call is one detection pass.
    private fun runDetection() = TestListenableWorkerBuilder<AutostartDetectionWorker>(app).build().doWork()

    // The scheduler module and the workers need the test WorkManager in place.
    @Before
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    @Test
    fun packageGivesTheThreeModules() {
        // associateBy keeps insertion order, so this also checks the order in which the package
        // lists the modules.
        assertEquals(listOf("JobModule", "ServiceModule", "WorkSchedulerModule"), modules.keys.toList())
    }

    @Test
    fun queuesAndReadsJobs() {
        jobs.scheduleJob("a", "1")
        jobs.scheduleJob("b", "2")
        assertEquals(listOf("a" to "1", "b" to "2"), jobs { jobs.getJobs(it) }.map { it["name"] to it["payload"] })
        // The test expects the first read to return both rows and the next read, with nothing
        // added since, to return none.
        assertEquals(2, jobs { jobs.getJobsSince(it) }.size)
        assertEquals(0, jobs { jobs.getJobsSince(it) }.size)
        jobs.scheduleJob("c", "3")
        // Only the job added after the last read comes back, as JSON text.
        val json = JSONArray(call { jobs.getJobsSinceString(it) }[0] as String)
        assertEquals(1, json.length())
        assertEquals("3", json.getJSONObject(0).getString("payload"))
        assertEquals("[]", call { jobs.getJobsSinceString(it) }[0])
    }

    @Test
    fun flashTillDropsUpToTimestampAndFlashAllTheRest() {
        jobs.scheduleJob("old", "")
        // Timestamps are stored in whole seconds, so without this pause both jobs could share a
        // stamp and be dropped together.
        Thread.sleep(1000)
        jobs.scheduleJob("new", "")
        val stamps = jobs { jobs.getJobs(it) }.map { it["timestamp"] as Int }
        assertEquals(true, call { jobs.flashTill(stamps[0], it) }[0])
        assertEquals(listOf("new"), jobs { jobs.getJobs(it) }.map { it["name"] })
        assertEquals(true, call { jobs.flashAll(it) }[0])
        assertEquals(0, jobs { jobs.getJobs(it) }.size)
        // With the table gone, flashAll is expected to report false.
        jobs.jobsManager.writableDatabase.execSQL("DROP TABLE jobs")
        assertEquals(false, call { jobs.flashAll(it) }[0])
    }

    @Test
    fun unsafeExitFlag() {
        // Before any watch call, the callback is expected to get two values.
        assertEquals(listOf(false, true), call { jobs.isSafeExit(it) })
        call { jobs.watchUnsafeExit(it) }
        assertEquals(false, call { jobs.isSafeExit(it) }[0])
        call { jobs.makeSafeExit(it) }
        assertEquals(true, call { jobs.isSafeExit(it) }[0])
    }

    @Test
    fun startsAndStopsTheService() {
        assertEquals(true, call { jobs.startService(it) }[0])
        service.start()
        // Both start paths are expected to request ForegroundService, so two started intents are
        // taken off the queue.
        repeat(2) {
            assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
        for (kill in listOf({ call { jobs.killService(it) } }, { service.stop() })) {
            val controller = runService()
            kill()
            // Idling the main looper delivers the broadcast to the receiver, which calls stopSelf.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
            controller.destroy()
        }
    }

    @Test
    fun statusReportsServiceAndTask() {
        val status = { var got: Any? = null; service.status { got = it }; got }
        setTask(active = true, top = true)
        val controller = runService()
        // The status map names AppState's taskTop as taskOnTop.
        assertEquals(mapOf("foregroundServiceActive" to true, "taskActive" to true, "taskOnTop" to true), status())
        controller.destroy()
        // After destroy, running is null, so the service field reads false as well.
        setTask(active = false, top = false)
        assertEquals(mapOf("foregroundServiceActive" to false, "taskActive" to false, "taskOnTop" to false), status())
    }

    @Test
    fun logsAndSelfKills() {
        service.log("hello")
        assertEquals("hello", ShadowLog.getLogsForTag("VALDERO_SERVICE").single().msg)
        service.selfKill()
    }

    @Test
    fun schedulesEachUniqueWorkOnceAndCancelsIt() {
        // Scheduling twice exercises KEEP: each name must still have exactly one work.
        repeat(2) {
            scheduler.scheduleAutostartDetection()
            scheduler.scheduleReachabilityTransmission()
        }
        for (name in listOf("autostart_detection", "reachability_transmission")) {
            assertEquals(WorkInfo.State.ENQUEUED, works(name).single().state)
        }
        scheduler.descheduleAutostartDetection()
        scheduler.descheduleReachabilityTransmission()
        for (name in listOf("autostart_detection", "reachability_transmission")) {
            assertEquals(WorkInfo.State.CANCELLED, works(name).single().state)
        }
    }

    @Test
    fun reachabilityRunQueuesAJobForJavaScript() {
        scheduler.scheduleReachabilityTransmission()
        // The driver runs the worker again once the period is marked as met; together with the run
        // when the work was enqueued, that is expected to give two jobs.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(works("reachability_transmission").single().id)
        val names = jobs { jobs.getJobs(it) }.map { it["name"] }
        assertEquals(listOf("reachability_transmission", "reachability_transmission"), names)
    }

    @Test
    fun autostartDetectionRules() {
        // Background only: the task runs, not on top, and no service.
        setTask(active = true, top = false)
        runDetection()
        assertEquals("1", stored("BACKGROUND_ACTIVE_COUNT"))
        // ShadowProcess records killProcess calls, so a kill can be checked without ending the
        // test.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        // The count persists in storage between passes, so this second background-only pass in a
        // row sees the earlier 1.
        runDetection()
        assertEquals("0", stored("BACKGROUND_ACTIVE_COUNT"))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertTrue(stored("LAST_FOREGROUND_ACTIVITY_AT")!!.startsWith("0"))
        assertNull(shadowOf(app).nextStartedService)

        // Any other state resets the count.
        setTask(active = true, top = false)
        // This pass raises the count again, so the on-top pass after it must bring the count back
        // to 0.
        runDetection()
        setTask(active = true, top = true)
        runDetection()
        assertEquals("0", stored("BACKGROUND_ACTIVE_COUNT"))

        // Nothing runs: the service is launched and the background run stamped.
        setTask(active = false, top = false)
        val before = System.currentTimeMillis()
        runDetection()
        // This is the same service that ServiceManager.startAutostartDetection starts.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(stored("LAST_BACKGROUND_RUN_AT")!!.toLong() >= before)
    }
}
