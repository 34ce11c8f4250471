// Stand-in for React Native's Android bridge (the host program, whose library needs native code
// that does not load on the JVM): only the members this project calls. Maps and arrays keep their
// values so that JS's part (the example, the tests) can read them.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

fun interface Callback {
    fun invoke(vararg args: Any?)
}

fun interface Promise {
    fun resolve(value: Any?)
}

interface NativeModule {
    fun getName(): String
}

open class ReactApplicationContext(base: Context) : ContextWrapper(base)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

class WritableNativeMap : HashMap<String, Any?>() {
    fun putBoolean(key: String, value: Boolean) = put(key, value)
    fun putInt(key: String, value: Int) = put(key, value)
    fun putString(key: String, value: String?) = put(key, value)
}

class WritableNativeArray : ArrayList<Any?>() {
    fun pushMap(map: WritableNativeMap) = add(map)
}
