/*
 * Checks VlessConfigBuilder directly: which links parse and how a nameless link is named, and how
 * link parameters end up in the built config. stream parses a link, builds the JSON config and
 * returns the first outbound's streamSettings.
 */
package com.melrevan.assistant.features.vpn

import com.melrevan.assistant.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The link rules the subscription and the connection rest on. */
class VlessConfigBuilderTest : AppTest() {

    /**
     * The !! fails the test when parse rejects the link.
     */
    private fun stream(link: String) = JSONObject(VlessConfigBuilder.buildConfig(VlessConfigBuilder.parse(link)!!))
        .getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")

    @Test
    fun badLinesGiveNoServerAndLinksWithoutANameAreNamedByAddress() {
        // Each lacks a part parse needs: everything, the id, the port, a closed bracket, or the
        // vless scheme.
        for (line in listOf("vless://", "vless://host:443", "vless://id@host", "vless://id@[bad:443#x", "trojan://id@host:443"))
            assertNull(line, VlessConfigBuilder.parse(line))
        // Surrounding spaces are trimmed, and a blank fragment gives the name host:port.
        assertEquals("h.example:443", VlessConfigBuilder.parse(" vless://id@h.example:443?type=tcp# ")!!.name)
    }

    @Test
    fun tlsWebSocketAndGrpcParametersReachTheStream() {
        val ws = stream("vless://id@h.example:443?security=tls&type=ws&path=%2Fray&host=cdn.example&fp=firefox")
        assertEquals(listOf("ws", "tls"), listOf(ws["network"], ws["security"]))
        // With no sni in the link, serverName takes the link's host.
        assertEquals("h.example", ws.getJSONObject("tlsSettings")["serverName"])
        assertEquals("firefox", ws.getJSONObject("tlsSettings")["fingerprint"])
        assertEquals("/ray", ws.getJSONObject("wsSettings")["path"])
        assertEquals("cdn.example", ws.getJSONObject("wsSettings").getJSONObject("headers")["Host"])

        val grpc = stream("vless://id@h.example:443?type=grpc&serviceName=svc")
        // Without a security parameter the stream security is "none".
        assertEquals(listOf("grpc", "none", "svc"), listOf(grpc["network"], grpc["security"], grpc.getJSONObject("grpcSettings")["serviceName"]))
    }
}
