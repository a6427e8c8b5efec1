package com.melrevan.assistant.features.vpn

import android.widget.EditText
import com.melrevan.assistant.AppTest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** V1: the subscription is fetched from a server on 127.0.0.1, parsed and stored; delete clears it. */
class SubscriptionEditActivityTest : AppTest() {

    private lateinit var server: HttpServer
    /**
     * Read on every request, so a test sets it before calling save.
     */
    private var body = ""
    /**
     * A getter, because the port is known only once serve has created the server.
     */
    private val url get() = "http://127.0.0.1:${server.address.port}/sub"

    @Before
    fun serve() {
        // An empty URL and an empty list reset the store.
        VpnServerStore.replaceSubscription(app, "", emptyList())
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/sub") { ex ->
            val bytes = body.toByteArray()
            // The length is the byte count of the body, as sendResponseHeaders expects.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The lines are joined by newlines and base64-encoded as one block, the body form the
     * subscription screen parses here.
     */
    private fun base64(vararg lines: String) = Base64.getEncoder().encodeToString(lines.joinToString("\n").toByteArray())

    /** Opens VPN → Подписка, enters the URL and presses Save; returns what the save said. */
    private fun save(): Pair<SubscriptionEditActivity, String> {
        val home = Robolectric.buildActivity(VpnHomeActivity::class.java).setup().get()
        home.grid().activate("subscription")
        val screen = Robolectric.buildActivity(SubscriptionEditActivity::class.java, nextStarted()).setup().get()
        screen.viewWithText(type = EditText::class.java).setText(url)
        screen.viewWithText("Сохранить и обновить список").performClick()
        // The fetch runs off the main thread; "Проверяю подписку" is spoken first and the result
        // replaces it as the last phrase.
        waitUntil(::idle, "the subscription result") { spoken().last() != "Проверяю подписку" }
        return screen to spoken().last()
    }

    @Test
    fun savesTheVlessServersOfTheSubscriptionAndDeletesThem() {
        // Two vless lines and one vmess line; only vless lines become servers, so 2 are found. The
        // fragments decode to "Москва 1" and, with %20%23 as " #", to "Amsterdam #2".
        body = base64(
            "vless://0d3c5b7e-1111-4222-8333-944455556666@vpn1.example:443?security=tls&type=ws#" +
                URLEncoder.encode("Москва 1", "UTF-8"),
            "vless://0d3c5b7e-1111-4222-8333-944455556666@vpn2.example:8443?security=reality#Amsterdam%20%232",
            "vmess://eyJhZGQiOiJ2cG4zLmV4YW1wbGUifQ==",
        )
        val (screen, said) = save()

        assertEquals("Подписка сохранена. Найдено серверов: 2", said)
        assertEquals(url, VpnServerStore.subscriptionUrl(app))
        assertEquals(listOf("Москва 1", "Amsterdam #2"), VpnServerStore.servers(app).map { it.name })

        screen.viewWithText("Удалить подписку").performClick()
        assertEquals("Подписка удалена, список серверов очищен", spoken().last())
        assertEquals("", VpnServerStore.subscriptionUrl(app))
        assertEquals(emptyList<VpnServer>(), VpnServerStore.servers(app))
    }

    @Test
    fun aSubscriptionWithoutVlessLinesIsAnErrorAndStoresNothing() {
        // The vless line has no id@host:port, so parse rejects it, and with vmess ignored no
        // server remains.
        body = base64("vmess://eyJhZGQiOiJ2cG4zLmV4YW1wbGUifQ==", "vless://no-host-here")

        assertEquals("Не удалось загрузить подписку: Подписка не содержит ни одного сервера VLESS", save().second)
        // A failed save leaves the URL as serve reset it.
        assertEquals("", VpnServerStore.subscriptionUrl(app))
    }
}
