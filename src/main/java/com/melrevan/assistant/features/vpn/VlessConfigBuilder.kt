package com.melrevan.assistant.features.vpn

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads `vless://uuid@host:port?params#name` links and turns a server into an xray-core JSON
 * config: one VLESS outbound built from the link's parameters and one local HTTP inbound at
 * [VpnProxy.HOST]:[VpnProxy.PORT].
 */
object VlessConfigBuilder {

    /** The parts of one link; params are url-decoded. */
    private class Link(
        val uuid: String,
        val host: String,
        val port: Int,
        val params: Map<String, String>,
        val name: String?,
    )

    /** A server for a link, or null for a line that is not a usable VLESS link. Never throws. */
    fun parse(uri: String): VpnServer? {
        val line = uri.trim()
        val link = readLink(line) ?: return null
        val name = link.name?.takeIf { it.isNotBlank() } ?: "${link.host}:${link.port}"
        return VpnServer(VpnServer.idFor(line), name, line)
    }

    /** The xray-core config for [server]; throws when its link cannot be read. */
    fun buildConfig(server: VpnServer): String {
        val link = readLink(server.rawUri.trim())
            ?: throw IllegalArgumentException("Неверная ссылка VLESS")
        val params = link.params
        val security = params["security"] ?: "none"
        val network = params["type"] ?: "tcp"

        val user = JSONObject().put("id", link.uuid).put("encryption", params["encryption"] ?: "none")
        params["flow"]?.let { user.put("flow", it) }
        val stream = JSONObject().put("network", network).put("security", security)
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject()
                .put("serverName", params["sni"] ?: link.host)
                .putOpt("fingerprint", params["fp"]))
            "reality" -> stream.put("realitySettings", JSONObject()
                .put("serverName", params["sni"] ?: link.host)
                .putOpt("fingerprint", params["fp"])
                .putOpt("publicKey", params["pbk"])
                .putOpt("shortId", params["sid"]))
        }
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject()
                .put("path", params["path"] ?: "/")
                .put("headers", JSONObject().putOpt("Host", params["host"])))
            "grpc" -> stream.put("grpcSettings", JSONObject()
                .put("serviceName", params["serviceName"] ?: ""))
        }
        val outbound = JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                .put("address", link.host)
                .put("port", link.port)
                .put("users", JSONArray().put(user)))))
            .put("streamSettings", stream)
        val inbound = JSONObject()
            .put("tag", "http-in")
            .put("listen", VpnProxy.HOST)
            .put("port", VpnProxy.PORT)
            .put("protocol", "http")
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", JSONArray().put(outbound)
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
            .toString()
    }

    /** Null for anything but a VLESS link with a user id, a host and a port. */
    private fun readLink(line: String): Link? {
        if (!line.startsWith("vless://")) return null
        return try {
            // The name after '#' may hold characters URI rejects, so it is cut off first.
            val uri = URI(line.substringBefore('#'))
            val uuid = uri.rawUserInfo?.let(::decode)
            val host = uri.host?.removeSurrounding("[", "]")
            if (uuid.isNullOrBlank() || host.isNullOrBlank() || uri.port <= 0) return null
            val params = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            Link(uuid, host, uri.port, params, line.substringAfter('#', "").takeIf { it.isNotEmpty() }?.let(::decode))
        } catch (_: Exception) {
            null
        }
    }

    private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
}
