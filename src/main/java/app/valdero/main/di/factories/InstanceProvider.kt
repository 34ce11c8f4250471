package app.valdero.main.di.factories

/** Hands back the one instance it was given. */
class InstanceProvider(private val instance: Any) {
    fun get(): Any = instance
}
