package app.valdero.main.di.service

import android.content.Context
import android.content.Intent

class BroadcastBridge(private val context: Context) {
    /** Delivers the intent to this app's own receivers only. */
    fun sendBroadcast(intent: Intent) {
        context.sendBroadcast(intent.setPackage(context.packageName))
    }
}
