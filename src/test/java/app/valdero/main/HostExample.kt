/*
 * Drives the modules the way a host would and prints what JavaScript would receive: the modules'
 * names, queued jobs in list and JSON form, the status map, and a scheduling call.
 */
package app.valdero.main

import androidx.work.testing.WorkManagerTestInitHelper
import app.valdero.main.natives.modules.JobModule
import app.valdero.main.natives.modules.ServiceModule
import app.valdero.main.natives.modules.WorkSchedulerModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's part: Android starts WorkManager, React Native loads the package, JS calls the modules. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // WorkManager must be initialized before the scheduler module asks for its instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        val modules = modules()
        println("modules: ${modules.keys}")

        val jobs = modules["JobModule"] as JobModule
        jobs.scheduleJob("greet", "hello")
        jobs.scheduleJob("sync", "{\"id\":1}")
        // call returns the callback's arguments, so each print shows the whole argument list.
        println("getJobs: ${call { jobs.getJobs(it) }}")
        println("getJobsSinceString: ${call { jobs.getJobsSinceString(it) }}")

        (modules["ServiceModule"] as ServiceModule).status { println("status: $it") }
        (modules["WorkSchedulerModule"] as WorkSchedulerModule).scheduleAutostartDetection()
        println("autostart detection scheduled")
    }
}
