/*
 * Builds the native modules React Native asks for, all over one container, so they resolve the
 * same service objects, such as one JobsManager and one bridge.
 */
package app.valdero.main.natives

import app.valdero.main.di.container.Container
import app.valdero.main.di.container.ProviderRegistry
import app.valdero.main.di.factories.InstanceProvider
import app.valdero.main.natives.modules.JobModule
import app.valdero.main.natives.modules.ServiceModule
import app.valdero.main.natives.modules.WorkSchedulerModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** What React Native loads: the app's three native modules over one container. */
class NativesPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // The application context goes in first, because registerAll reads "context" to build
        // every service.
        val container = Container().also {
            it.register("context", InstanceProvider(reactContext.applicationContext))
        }
        ProviderRegistry.registerAll(container)

        // The test expects the modules' names in this order.
        return listOf(
            JobModule(reactContext, container),
            ServiceModule(reactContext, container),
            WorkSchedulerModule(reactContext, container)
        )
    }
}
