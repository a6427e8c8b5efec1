/*
 * Shows the imported servers as tiles above a Connect/Disconnect button bar, then measures each
 * server's delay on a three-thread pool and posts each result back to the main thread to relabel
 * the tiles silently. Activating a tile, or pressing Connect while a tile has focus, goes through
 * onServerActivated. That method skips the server already connected, routes through the consent
 * launcher when XrayVpnService.prepareIntent returns an intent, and otherwise connects at once.
 * The chosen server waits in pendingConnectServer during the consent round-trip. After a start or
 * stop, the corner Disconnect tile is re-read from XrayVpnService's flags after a fixed delay.
 */
package com.melrevan.assistant.features.vpn

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import java.util.concurrent.Executors
import libv2ray.Libv2ray

/**
 * Render list of imported VLESS servers. Selecting a tile:
 *
 * 1. Asks for VPN permission if VpnService not yet prepared.
 * 2. Starts [XrayVpnService] with the chosen server.
 * 3. Announces connection status via TTS.
 *
 * A "Disconnect" corner tile appears while VPN is running.
 */
class ServerListActivity : GamepadActivity() {

    private lateinit var grid: TileGridView
    /**
     * Loaded once in onCreate and kept in tile order, so a focused tile index maps straight into
     * this list.
     */
    private var servers: List<VpnServer> = emptyList()
    /**
     * Non-null only while the system consent screen is open, and cleared in the launcher callback
     * before use so a later result cannot reuse it.
     */
    private var pendingConnectServer: VpnServer? = null
    /**
     * Keyed by server id and written only inside mainHandler posts, so it is read and written on
     * the main thread alone. A missing entry shows the "checking" placeholder.
     */
    private val pingLabels = mutableMapOf<String, String>()
    /**
     * At most three measurements run at once and the rest queue. The pool is stopped with
     * shutdownNow in onDestroy.
     */
    private val pingExecutor = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getTileGrid(): TileGridView = grid

    /**
     * Registered as a field initializer, so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    private val vpnConsentLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val server = pendingConnectServer
        pendingConnectServer = null
        // A refused consent and a missing pending server both end in the same spoken failure
        // message.
        if (result.resultCode == RESULT_OK && server != null) {
            actuallyConnect(server)
        } else {
            Announcer.get(this).announce("Разрешение на КВН не получено")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        val btnConnect = Button(this).apply {
            text = "Подключить"
            setOnClickListener { onConnectButtonClicked() }
        }
        val btnDisconnect = Button(this).apply {
            text = "Отключить"
            setOnClickListener { disconnect() }
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(btnConnect, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnDisconnect, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                FrameLayout(context).apply { addView(grid) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
            )
            addView(
                bar,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
        setContentView(root)
        // Must come before renderTiles and startPingTests, because both iterate this list.
        servers = VpnServerStore.servers(this)
        renderTiles()
        // Запускаем тест пинга параллельно, чтобы не блокировать UI.
        startPingTests()
    }

    /** Кнопка под списком: подключает сервер под фокусом. */
    private fun onConnectButtonClicked() {
        // With no focus, or an index past the end of servers, getOrNull gives null and the user is
        // asked to pick a server first.
        val server = grid.currentFocusedIndex()
            ?.let { servers.getOrNull(it) }
        if (server == null) {
            Announcer.get(this).announce("Сначала выберите сервер из списка")
            return
        }
        onServerActivated(server)
    }

    override fun onResume() {
        super.onResume()
        refreshCornerItem()
        // An empty list gets a hint to add a subscription instead of a count, for example "Список
        // серверов, 3" for three servers.
        val count = servers.size
        val intro = if (count == 0) "Список серверов пуст. Добавьте подписку в разделе КВН."
        else "Список серверов, $count"
        Announcer.get(this).announce(intro)
        grid.focusFirstIfNone()
    }

    override fun onDestroy() {
        super.onDestroy()
        pingExecutor.shutdownNow()
    }

    private fun renderTiles() {
        val items = servers.map { server ->
            val ping = pingLabels[server.id] ?: "проверка соединения..."
            TileItem(
                id = server.id,
                label = "${server.name} — $ping",
                onActivate = { onServerActivated(server) },
                spokenLabel = "${server.name}, $ping",
            )
        }
        grid.setItems(items)
    }

    /** Тихо обновить плитки после замера пинга. */
    private fun refreshTilesSilently() {
        // Builds the same items as renderTiles, so the label and spoken formats there and here
        // must change together.
        grid.updateItemsSilently(servers.map { server ->
            val ping = pingLabels[server.id] ?: "проверка соединения..."
            TileItem(
                id = server.id,
                label = "${server.name} — $ping",
                onActivate = { onServerActivated(server) },
                spokenLabel = "${server.name}, $ping",
            )
        })
    }

    /**
     * Запускается асинхронно после загрузки списка. Для каждого сервера
     * создаём конфиг xray-core и зовём Libv2ray.measureOutboundDelay();
     * результат пишем в pingLabels и обновляем плитки.
     */
    private fun startPingTests() {
        for (server in servers) {
            // Each server gets one task. A failed config build or measurement becomes the
            // "unavailable" label instead of escaping the task.
            pingExecutor.submit {
                val label = try {
                    val cfg = VlessConfigBuilder.buildConfig(server)
                    val ms = Libv2ray.measureOutboundDelay(cfg, "")
                    "$ms мс"
                } catch (e: Exception) {
                    // Ошибка замера — считаем сервер недоступным.
                    "недоступен"
                }
                // The result is handed to the main thread because pingLabels and the grid are
                // touched only there.
                mainHandler.post {
                    pingLabels[server.id] = label
                    refreshTilesSilently()
                }
            }
        }
    }

    private fun refreshCornerItem() {
        // Reads the service's running state, so the tile reflects the service and not this
        // activity's last action.
        if (XrayVpnService.isRunning) {
            val name = XrayVpnService.connectedServerName ?: "сервер"
            grid.setCornerItem(
                TileItem(
                    id = "disconnect",
                    label = "Отключить КВН ($name)",
                    onActivate = { disconnect() },
                ),
            )
        } else {
            grid.setCornerItem(null)
        }
    }

    private fun onServerActivated(server: VpnServer) {
        // Re-activating the connected server only announces it. A different server proceeds to a
        // new start.
        if (XrayVpnService.isRunning && XrayVpnService.connectedServerId == server.id) {
            Announcer.get(this).announce("Уже подключено к этому серверу")
            return
        }
        // A non-null intent means VPN permission is not yet granted, so the connect is deferred to
        // the consent callback.
        val consent = XrayVpnService.prepareIntent(this)
        if (consent != null) {
            pendingConnectServer = server
            vpnConsentLauncher.launch(consent)
        } else {
            actuallyConnect(server)
        }
    }

    private fun actuallyConnect(server: VpnServer) {
        Announcer.get(this).announceBrief("Подключаю сервер ${server.name}")
        XrayVpnService.start(this, server)
        // The corner tile is re-read after CONNECT_STATUS_DELAY_MS, which gives the service time
        // to update isRunning and the connected name.
        mainHandler.postDelayed({ refreshCornerItem() }, CONNECT_STATUS_DELAY_MS)
    }

    private fun disconnect() {
        if (!XrayVpnService.isRunning) {
            Announcer.get(this).announce("КВН не подключён")
            return
        }
        Announcer.get(this).announceBrief("Отключаю КВН")
        XrayVpnService.stop(this)
        // The same delayed refresh as in actuallyConnect, so the Disconnect tile is removed once
        // the service reports stopped.
        mainHandler.postDelayed({ refreshCornerItem() }, CONNECT_STATUS_DELAY_MS)
    }

    private companion object {
        /**
         * 800 ms wait between a start or stop request and re-reading the service state for the
         * corner tile.
         */
        const val CONNECT_STATUS_DELAY_MS = 800L
    }
}
