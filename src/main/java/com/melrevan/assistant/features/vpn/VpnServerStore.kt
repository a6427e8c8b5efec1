package com.melrevan.assistant.features.vpn

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the active subscription URL + the parsed server list.
 *
 * Stored as plain JSON in SharedPreferences. The "last-connected server
 * id" lives under a separate key in the same prefs file.
 */
object VpnServerStore {

    private const val PREFS_NAME = "vpn_prefs"
    private const val KEY_SUBSCRIPTION_URL = "subscription_url"
    private const val KEY_SERVERS = "servers_json"
    private const val KEY_LAST_CONNECTED_ID = "last_connected_id"

    fun subscriptionUrl(context: Context): String? =
        prefs(context).getString(KEY_SUBSCRIPTION_URL, null)

    /**
     * The stored JSON is parsed on every call. Corrupt stored text makes this throw rather than
     * return an empty list.
     */
    fun servers(context: Context): List<VpnServer> =
        VpnServer.listFromJson(prefs(context).getString(KEY_SERVERS, null))

    fun replaceSubscription(
        context: Context,
        url: String,
        servers: List<VpnServer>,
    ) {
        // The URL and server list go through one editor, so they are replaced together. apply()
        // updates memory right away and writes to disk later.
        prefs(context).edit()
            .putString(KEY_SUBSCRIPTION_URL, url)
            .putString(KEY_SERVERS, VpnServer.listToJson(servers))
            .apply()
    }

    /** The id of the last server we actually turned on. */
    fun lastConnectedServerId(context: Context): String? =
        prefs(context).getString(KEY_LAST_CONNECTED_ID, null)

    fun setLastConnectedServerId(context: Context, id: String?) {
        // Passing null to putString removes the key, which clears the remembered server.
        prefs(context).edit().putString(KEY_LAST_CONNECTED_ID, id).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
