package app.valdero.main.di.container

import app.valdero.main.di.factories.InstanceProvider

/** Providers by string key; a key never registered resolves to null. */
class Container {
    private val providers = HashMap<String, InstanceProvider>()

    fun register(key: String, provider: InstanceProvider) {
        providers[key] = provider
    }

    fun resolve(key: String): Any? = providers[key]?.get()
}
