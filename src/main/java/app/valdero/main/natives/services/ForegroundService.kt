/*
 * Runs the app's foreground service with a low-importance notification and keeps its live instance
 * in a static field. onCreate registers a receiver for the app-local "KILL_REQUESTED" broadcast
 * that ServiceManager sends. onDestroy removes that receiver and clears the field. So both a stop
 * request and a status check reach only the instance Android is running.
 */
package app.valdero.main.natives.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat

/** The app's foreground service; it stops itself on a "KILL_REQUESTED" broadcast. */
class ForegroundService : Service() {

    private val killReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        running = this
        ContextCompat.registerReceiver(
            this, killReceiver, IntentFilter("KILL_REQUESTED"), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists does not add a second one, so each start
        // command can repeat this.
        val channel = NotificationChannel("valdero_service", "Service", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        val notification = Notification.Builder(this, channel.id)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Running")
            .build()
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // START_STICKY asks Android to recreate the service if its process is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(killReceiver)
        // Once this is cleared, getAppState reports the service as inactive.
        running = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** The instance Android runs, for ServiceManager to ask whether it is in the foreground. */
        var running: ForegroundService? = null
    }
}
