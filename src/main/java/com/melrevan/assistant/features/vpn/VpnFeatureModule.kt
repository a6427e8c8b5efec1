/*
 * Registers the VPN section: isReady always returns true, and launching it opens VpnHomeActivity,
 * which leads to the server list and the subscription screen.
 */
package com.melrevan.assistant.features.vpn

import android.content.Context
import android.content.Intent
import com.melrevan.assistant.core.feature.FeatureModule

/** Раздел КВН: подписка и список серверов VLESS. */
class VpnFeatureModule : FeatureModule {
    override val id = "vpn"
    override val announcedTitle = "КВН"

    override fun isReady(context: Context) = true

    override fun launchIntent(context: Context) =
        Intent(context, VpnHomeActivity::class.java)
}
