package com.melrevan.assistant.features.vpn

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single VLESS server entry.
 *
 * @param id stable identifier — SHA-256 prefix of [rawUri]. Also used to
 *           remember the user's last-connected server.
 * @param name server label, used for announcements and list rendering.
 * @param rawUri the original `vless://...` line.
 */
data class VpnServer(
    val id: String,
    val name: String,
    val rawUri: String,
) {

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("rawUri", rawUri)

    companion object {

        fun fromJson(json: JSONObject): VpnServer = VpnServer(
            id = json.getString("id"),
            name = json.getString("name"),
            rawUri = json.getString("rawUri"),
        )

        fun listToJson(servers: List<VpnServer>): String {
            val arr = JSONArray()
            servers.forEach { arr.put(it.toJson()) }
            return arr.toString()
        }

        fun listFromJson(text: String?): List<VpnServer> {
            // A null or blank string returns an empty list. Malformed JSON still throws
            // JSONException from the constructor below.
            if (text.isNullOrBlank()) return emptyList()
            val arr = JSONArray(text)
            // Every element must be an object with string id, name and rawUri. Otherwise
            // getJSONObject or getString throws, and the whole list is lost.
            return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        }

        /** Stable id derived from [rawUri]. Same URI in → same id out. */
        fun idFor(rawUri: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(rawUri.toByteArray(Charsets.UTF_8))
            // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all.
            // take(16) keeps the first 8 bytes, so the id is always 16 characters long.
            return digest.joinToString("") { "%02x".format(it) }.take(16)
        }
    }
}
