/*
 * Foreground service that runs a BluetoothAccessory and relays its events to the background Dart
 * engine through DartInterface. onCreate builds the accessory from the SPP name and UUID stored by
 * AccessoryCommServiceManager.register, enters its state, and posts the ongoing notification.
 * AccessoryCommServiceManager stops it by sending a start intent with the SHUTDOWN action, which
 * exits the accessory state, drops the notification and stops the service. While a connection is
 * open it is published to DartInterface so that Dart's sendMessage calls reach the accessory.
 */
package com.renvetro.accessory_comm_plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import bluetooth.spp.BluetoothAccessory

class AccessoryCommService : Service() {

    companion object {
        private val tag = "AccessoryCommService"

        private val shutdownAction = "SHUTDOWN"

        val action: String
            get() {
                return shutdownAction
            }
    }

    private lateinit var accessory: BluetoothAccessory

    private fun createNotificationChannel() {
        val androidNotificationManager = (
            this.getSystemService(Context.NOTIFICATION_SERVICE) 
            as NotificationManager
        )

        // Notification channels exist only from Android 8.0; on older releases NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val serviceChannel = NotificationChannel(
                "accessory_comm_service_channel",
                "AccessoryCommService",
                NotificationManager.IMPORTANCE_LOW
            )

            androidNotificationManager.createNotificationChannel(serviceChannel)
        }
    }

    private fun createNotification(): Notification {
        // Resources are looked up by name in the host app, which must define mipmap
        // ic_notification and the strings notification_title and package_name. getIdentifier
        // returns 0 when one is missing, and getString then throws.
        val notificationIcon = resources.getIdentifier(
            "ic_notification",
            "mipmap",
            this.packageName
        )
        val notificationTitleID = resources.getIdentifier(
            "notification_title",
            "string", 
            this.packageName
        )
        val notificationTitle =  resources.getString(notificationTitleID)

        val packageNameID = resources.getIdentifier(
            "package_name",
            "string", 
            this.packageName
        )
        val packageName = resources.getString(packageNameID)

        // Create notification default intent.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        // FLAG_IMMUTABLE is required for PendingIntents in apps targeting Android 12 or later.
        // Tapping the notification opens the launch activity of the package named by the
        // package_name string.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notification = (
            NotificationCompat.Builder(
                this, 
                "accessory_comm_service_channel"
            )
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationTitle))
            .setSmallIcon(notificationIcon)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .build()
        )

        return notification
    }

    private fun startAccessory() {
        accessory.enterState()
    }

    private fun stopAccessory() {
        accessory.exitState()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {

        Log.d(tag, "onCreate")

        super.onCreate()

        accessory = BluetoothAccessory(
            this, 
            AccessoryCommServiceManager.sppServiceName,
            AccessoryCommServiceManager.sppUuid,
            object : AccessoryComm.Listener {
                override fun onReceiveMessage(message: Int) {
                    DartInterface.invokeMethodAndWait(
                        "AccessoryCommPlugin.onReceiveMessage", 
                        message,
                    )
                }

                override fun onConnect(connection: AccessoryComm.Connection) {
                    Log.d(tag, "AccessoryCommService::onConnect")

                    // The connection is published before Dart hears of it, so a sendMessage sent
                    // in response to onConnect already finds it.
                    DartInterface.connection = connection
                    DartInterface.invokeMethodAndWait(
                        "AccessoryCommPlugin.onConnect", 
                        null,
                    )
                }

                override fun onDisconnect() {
                    Log.d(tag, "AccessoryCommService::onDisconnect")

                    // Cleared before Dart is notified, so sends after a disconnect are dropped by
                    // the null check in DartInterface.
                    DartInterface.connection = null
                    DartInterface.invokeMethodAndWait(
                        "AccessoryCommPlugin.onDisconnect", 
                        null,
                    )
                }
            }
        )

        createNotificationChannel()
        startAccessory()
        // The notification channel must exist before this call. After startForegroundService, the
        // service has only a few seconds to reach startForeground before the system stops the app,
        // and the id must not be 0.
        startForeground(1, createNotification())
    }

    override fun onDestroy() {
        Log.d(tag, "onDestroy : stopAccessoryComm")
        stopAccessory()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(tag, "onStartCommand")

        // A null intent, as delivered when the system restarts a START_STICKY service, matches no
        // action and leaves the service running.
        when(intent?.action) {
            // This action must be a custom one
            shutdownAction -> {
                stopAccessory()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } else {
                    @Suppress("DEPRECATION")
                    stopForeground(true)
                }
                stopSelf()
            }
        }

        return START_STICKY
    }
}
