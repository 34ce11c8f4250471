/*
 * Fills a container with the app's shared services, each held by an InstanceProvider so that every
 * resolve returns the same object. It builds them all from the "context" entry, which the package
 * and the reachability worker register before calling registerAll.
 */
package app.valdero.main.di.container

import android.content.Context
import app.valdero.main.di.factories.InstanceProvider
import app.valdero.main.di.service.BroadcastBridge
import app.valdero.main.di.service.JobsManager
import app.valdero.main.di.service.ServiceManager
import app.valdero.main.di.service.WorkScheduler

object ProviderRegistry {
    /** Registers the services the modules and workers resolve, built on the "context" entry. */
    fun registerAll(container: Container) {
        // With no "context" entry, resolve gives null and this cast throws, so that entry must be
        // registered before this call.
        val context = container.resolve("context") as Context
        val bus = BroadcastBridge(context)
        // One bridge is registered under "bus" and also passed to ServiceManager, so both use the
        // same object.
        container.register("bus", InstanceProvider(bus))
        container.register("jobs_manager", InstanceProvider(JobsManager(context)))
        container.register("service_manager", InstanceProvider(ServiceManager(context, bus)))
        container.register("work_scheduler", InstanceProvider(WorkScheduler(context)))
    }
}
