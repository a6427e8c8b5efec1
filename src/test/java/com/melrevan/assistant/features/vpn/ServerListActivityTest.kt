/*
 * Checks the VPN server list end to end against two stored servers, one on a local listening
 * socket and one on a port that nothing listens on, so the pings give one latency and one
 * "недоступен". openList reaches the list through the VPN home grid and waits for both pings, and
 * connect activates a server, answers the consent dialog and returns the service start intent. The
 * tests then run XrayVpnService from that intent. ShadowVpnBuilder.tun decides whether establish
 * returns a descriptor, so it is cleared before each test and set only where a tunnel is wanted.
 */
package com.melrevan.assistant.features.vpn

import android.app.Activity
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import com.melrevan.assistant.AppTest
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** V2: pings, connect through XrayVpnService with the libv2ray stand-in, disconnect. */
@Config(shadows = [ShadowVpnBuilder::class])
class ServerListActivityTest : AppTest() {

    private val uuid = "0d3c5b7e-1111-4222-8333-944455556666"
    /**
     * Accepts the Up server's ping connections; each test closes it at its end.
     */
    private lateinit var listening: ServerSocket
    /**
     * A port that was bound and at once released, so after use closes it nothing is listening
     * there and the Down ping fails.
     */
    private var closedPort = 0

    @Before
    fun storeServers() {
        // The companion's value is static, so one left by an earlier test would let establish
        // succeed here.
        ShadowVpnBuilder.tun = null
        // Port 0 lets the system choose a free port, read back through localPort for the Up link;
        // backlog 5 is the queue of pending pings.
        listening = ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))
        closedPort = ServerSocket(0).use { it.localPort }
        // listOfNotNull drops a link that parse rejects, so a bad link would shrink the list
        // rather than fail here; the fragments name the servers Up and Down.
        VpnServerStore.replaceSubscription(app, "http://127.0.0.1/sub", listOfNotNull(
            VlessConfigBuilder.parse("vless://$uuid@127.0.0.1:${listening.localPort}?security=reality&sni=a.example&pbk=KEY&sid=ab&fp=chrome&flow=xtls-rprx-vision#Up"),
            VlessConfigBuilder.parse("vless://$uuid@127.0.0.1:$closedPort?security=tls&type=grpc&serviceName=svc#Down"),
        ))
    }

    /** Opens VPN → Серверы and waits until both pings are in. */
    private fun openList(): ServerListActivity {
        // The home tile starts the list, and nextStarted hands that intent to the list so it is
        // built as the tile launched it.
        val home = Robolectric.buildActivity(VpnHomeActivity::class.java).setup().get()
        home.grid().activate("servers")
        val list = Robolectric.buildActivity(ServerListActivity::class.java, nextStarted()).setup().get()
        // Pings run off the main thread; a label still containing "проверка" is pending, and
        // waitUntil fails after 10 seconds.
        waitUntil(::idle, "the pings") { list.grid().items().none { "проверка" in it.label } }
        return list
    }

    /** Activates [name] and answers the system VPN consent; returns the service start intent. */
    private fun connect(list: Activity, name: String, consent: Int = Activity.RESULT_OK) = run {
        // Matched by prefix because labels carry the ping result after the name, e.g. "Up — 3 мс".
        list.grid().items().first { it.label.startsWith(name) }.onActivate()
        // The activity asked for consent with startActivityForResult; sending back the consent
        // code continues or ends the connect flow.
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, consent, null)
        // Null when no service was started, which is what a refused consent gives.
        shadowOf(app).nextStartedService
    }

    @Test
    fun pingsConnectsAndDisconnects() {
        val list = openList()
        val labels = list.grid().items().map { it.label }
        // The latency varies from run to run, so only its form is checked.
        assertTrue(labels[0], labels[0].matches(Regex("Up — \\d+ мс")))
        assertEquals("Down — недоступен", labels[1])

        val start = connect(list, "Up")
        val config = JSONObject(start.getStringExtra(XrayVpnService.EXTRA_CONFIG)!!)
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals(listOf("127.0.0.1", 10809, "http"), listOf(inbound["listen"], inbound["port"], inbound["protocol"]))
        val outbound = config.getJSONArray("outbounds").getJSONObject(0)
        val vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        // The port comes from the link, so it shows the server address reached the outbound.
        assertEquals(listening.localPort, vnext.getInt("port"))
        assertEquals("xtls-rprx-vision", vnext.getJSONArray("users").getJSONObject(0)["flow"])
        // The link's sni, fp, pbk and sid map to serverName, fingerprint, publicKey and shortId in
        // that order.
        val reality = outbound.getJSONObject("streamSettings").getJSONObject("realitySettings")
        assertEquals(listOf("a.example", "chrome", "KEY", "ab"),
            listOf("serverName", "fingerprint", "publicKey", "shortId").map { reality[it] })

        // A real descriptor over a temp file lets the service get past establish.
        ShadowVpnBuilder.tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        val service = Robolectric.buildService(XrayVpnService::class.java, start).create().startCommand(0, 1)
        // The service speaks "Подключаю сервер Up" first and the result after it.
        waitUntil(::idle, "the connection") { spoken().last() != "Подключаю сервер Up" }
        assertEquals("КВН подключён к серверу Up", spoken().last())
        // While the service runs, syncing sets the https proxy properties to the local inbound.
        VpnProxy.syncSystemProxyForExoPlayer()
        assertEquals("127.0.0.1:10809", System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort"))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        list.grid().corner()!!.onActivate()
        // The corner's stop intent goes to the same service controller with a new start id.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertFalse(XrayVpnService.isRunning)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(listOf("Отключаю КВН", "КВН отключён"), spoken().takeLast(2))
        // After the stop, syncing clears the proxy properties, checked through http.proxyHost.
        VpnProxy.syncSystemProxyForExoPlayer()
        assertNull(System.getProperty("http.proxyHost"))
        listening.close()
    }

    @Test
    fun aRefusedConsentOrNoTunnelIsSpokenAndNothingRuns() {
        val list = openList()
        // A cancelled consent starts no service, so connect returns null.
        assertNull(connect(list, "Up", Activity.RESULT_CANCELED))
        assertEquals("Разрешение на КВН не получено", spoken().last())

        // Robolectric's establish() gives no descriptor: the start ends there.
        val service = Robolectric.buildService(XrayVpnService::class.java, connect(list, "Up")).create().startCommand(0, 1)
        // The null descriptor ends the start with this phrase, and the service stops itself
        // without running.
        assertEquals("Не удалось включить КВН: нет разрешения системы", spoken().last())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(XrayVpnService.isRunning)
        listening.close()
    }
}
