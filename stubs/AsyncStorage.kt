// Stand-in for the async-storage library's "next" storage: a small key-value store on
// the app's own SharedPreferences, with the member names the worker calls.
package com.reactnativecommunity.asyncstorage.next

import android.content.Context
import android.content.SharedPreferences

class Entry(val key: String, val value: String?)

class StorageModule(private val prefs: SharedPreferences) {
    /** The stored entries among [keys]; a key never set gives none. */
    fun getValues(keys: List<String>): List<Entry> =
        keys.filter { prefs.contains(it) }.map { Entry(it, prefs.getString(it, null)) }

    fun setValues(entries: List<Entry>) {
        prefs.edit().apply { entries.forEach { putString(it.key, it.value) } }.commit()
    }

    companion object {
        fun getStorageInstance(context: Context) =
            StorageModule(context.getSharedPreferences("async_storage", Context.MODE_PRIVATE))
    }
}
