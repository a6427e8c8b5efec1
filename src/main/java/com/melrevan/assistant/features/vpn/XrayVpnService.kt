package com.melrevan.assistant.features.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.melrevan.assistant.R
import com.melrevan.assistant.core.tts.Announcer
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Foreground VPN service that wires libv2ray (xray-core under the hood)
 * into Android's [VpnService] TUN plane.
 *
 * Lifecycle:
 *  - [prepareIntent] (caller-side) asks the user for the system VPN
 *    consent prompt. The prompt is mandatory before the tunnel can
 *    be established.
 *  - [start] starts the service with engine config in extras. The
 *    service goes foreground, opens the TUN interface via
 *    [Builder.establish], and runs the xray loop with
 *    [Libv2ray.newCoreController].
 *  - [stop] sends an action intent that the service interprets as
 *    teardown: stop the loop, close the TUN fd, and stop the service.
 *
 * Spoken confirmations on connect / disconnect happen inside the
 * service.
 */
class XrayVpnService : VpnService(), CoreCallbackHandler {

    companion object {

        const val EXTRA_CONFIG = "config_json"
        const val EXTRA_SERVER_NAME = "server_name"
        const val EXTRA_SERVER_ID = "server_id"

        private const val ACTION_DISCONNECT =
            "com.melrevan.assistant.vpn.DISCONNECT"
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 2001

        /** Private address we hand our xray-core TUN. */
        private const val TUNNEL_LOCAL_ADDRESS = "10.111.222.1"

        /** True while xray is connected. */
        @Volatile
        var isRunning: Boolean = false
            private set

        /** Active server (id + name), cleared on teardown. */
        @Volatile
        var connectedServerId: String? = null
            private set

        @Volatile
        var connectedServerName: String? = null
            private set

        /** Returns the intent to launch from the calling activity for
         *  the system VPN consent prompt, or null when permission is
         *  already granted. */
        fun prepareIntent(context: Context): Intent? = VpnService.prepare(context)

        /**
         * Send the start intent. Caller should have already got the
         * consent from [prepareIntent]; otherwise the system rejects
         * the TUN establish.
         */
        fun start(context: Context, server: VpnServer) {
            val config = VlessConfigBuilder.buildConfig(server)
            val intent = Intent(context, XrayVpnService::class.java)
                .putExtra(EXTRA_CONFIG, config)
                .putExtra(EXTRA_SERVER_NAME, server.name)
                .putExtra(EXTRA_SERVER_ID, server.id)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, XrayVpnService::class.java)
                .setAction(ACTION_DISCONNECT)
            // Plain startService, because the disconnect path never calls startForeground.
            context.startService(intent)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var controller: CoreController? = null
    private var tunInterface: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        // Pin libv2ray's working dir to the app's filesDir.
        Libv2ray.initCoreEnv(filesDir.absolutePath, "")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                teardown(announce = true)
                stopSelf()
                // START_NOT_STICKY keeps the system from restarting the service with a null intent
                // after it is killed.
                return START_NOT_STICKY
            }
        }
        val configJson = intent?.getStringExtra(EXTRA_CONFIG)
        val serverName = intent?.getStringExtra(EXTRA_SERVER_NAME)
        val serverId = intent?.getStringExtra(EXTRA_SERVER_ID)
        // A null intent lands here too, since every extra reads as null.
        if (configJson == null || serverName == null || serverId == null) {
            // Bail — bad intent. Stop so we don't sit as a foreground
            // service with no work to do.
            stopSelf()
            return START_NOT_STICKY
        }
        connect(configJson, serverName, serverId)
        return START_NOT_STICKY
    }

    private fun connect(configJson: String, serverName: String, serverId: String) {
        // Switching servers while connected or still connecting tears down the old loop and TUN
        // first, without speaking, so only one controller and fd stay live.
        if (controller != null) teardown(announce = false)

        // startForegroundService requires startForeground soon after. Doing it first also keeps
        // the service foreground while the TUN and the loop come up.
        startForeground(NOTIFICATION_ID, buildNotification(serverName))

        val builder = Builder()
            .setSession("КВН")
            .addAddress(TUNNEL_LOCAL_ADDRESS, 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
            .setMtu(1500)
        // addDisallowedApplication throws if the package name is not installed, hence the catch.
        try {
            // Exclude our own package so the assistant's own traffic
            // doesn't loop through the tunnel we just created.
            builder.addDisallowedApplication(packageName)
        } catch (_: Exception) {
            // Not fatal — the tunnel works, just the assistant's own
            // traffic also goes through it.
        }

        // establish() returns null when VPN consent was never granted or has been revoked.
        val tun = builder.establish()
        if (tun == null) {
            Announcer.get(applicationContext).announce(
                "Не удалось включить КВН: нет разрешения системы",
            )
            stopSelf()
            return
        }
        tunInterface = tun

        val newController = Libv2ray.newCoreController(this /* handler */)
        controller = newController

        // Run the loop off the main thread; on error announce the
        // failure and tear down.
        Thread {
            // The connected flags and the last-connected id are set only if startLoop returns
            // without throwing. They are @Volatile because this is the worker thread.
            try {
                newController.startLoop(configJson, tun.fd)
                // A loop that a newer connect has replaced meanwhile leaves the state to that one.
                if (controller !== newController) return@Thread
                isRunning = true
                connectedServerId = serverId
                connectedServerName = serverName
                VpnServerStore.setLastConnectedServerId(applicationContext, serverId)
                // The WebView proxy and the spoken confirmation run on the main thread.
                mainHandler.post {
                    VpnProxy.applyWebViewProxy()
                    Announcer.get(applicationContext).announce(
                        "КВН подключён к серверу $serverName",
                    )
                }
            } catch (e: Exception) {
                if (controller !== newController) return@Thread
                mainHandler.post {
                    Announcer.get(applicationContext).announce(
                        "Не удалось подключить КВН: ${e.message ?: "неизвестная ошибка"}",
                    )
                }
                // The loop failed before isRunning was set, so teardown would not announce anyway.
                // The failure was already announced above.
                teardown(announce = false)
                stopSelf()
            }
        }.start()
    }

    private fun teardown(announce: Boolean) {
        // Posted to the main thread, because teardown can run on the loop thread after a failure.
        mainHandler.post { VpnProxy.clearWebViewProxy() }
        try {
            controller?.stopLoop()
        } catch (_: Exception) {
            // Already stopped or hung — keep going.
        }
        controller = null
        try {
            tunInterface?.close()
        } catch (_: Exception) {
        }
        tunInterface = null
        // Captured before the reset, so "disconnected" is spoken only when a connection had
        // actually succeeded.
        val wasRunning = isRunning
        isRunning = false
        connectedServerId = null
        connectedServerName = null
        if (announce && wasRunning) {
            Announcer.get(applicationContext).announce("КВН отключён")
        }
    }

    override fun onDestroy() {
        // Repeating teardown after a disconnect is harmless: the controller and fd are already
        // null.
        teardown(announce = false)
        super.onDestroy()
    }

    override fun onRevoke() {
        // System took the VPN slot away (e.g. user toggled a different
        // VPN app). Treat as disconnect.
        teardown(announce = true)
        // onRevoke does not stop the service by itself, so it is stopped here after cleanup.
        stopSelf()
        super.onRevoke()
    }

    // -- CoreCallbackHandler -------------------------------------------------

    override fun startup(): Long = 0L
    override fun shutdown(): Long = 0L
    override fun onEmitStatus(status: Long, message: String): Long {
        // Status updates from xray-core are ignored.
        return 0L
    }

    // -- Notification --------------------------------------------------------

    private fun buildNotification(serverName: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Required on Android 8+. Creating a channel with an existing id does nothing, so calling
        // this on every connect is fine.
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "КВН",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val disconnectIntent = Intent(this, XrayVpnService::class.java)
            .setAction(ACTION_DISCONNECT)
        // FLAG_IMMUTABLE is required for apps targeting Android 12+. The same request code and
        // intent reuse one PendingIntent.
        val pending = PendingIntent.getService(
            this, 0, disconnectIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Reuse the launcher foreground icon.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("КВН подключён")
            .setContentText(serverName)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .addAction(0, "Отключить", pending)
            .build()
    }
}
