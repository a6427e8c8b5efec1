package com.melrevan.assistant.core.feature

import com.melrevan.assistant.features.vpn.VpnFeatureModule
import com.melrevan.assistant.features.youtube.YoutubeFeatureModule

object FeatureRegistry {
    /**
     * Modules are built once, on first access to FeatureRegistry. Anything that walks this list
     * sees features in exactly this order.
     */
    val modules: List<FeatureModule> = listOf(
        YoutubeFeatureModule(),
        VpnFeatureModule()
    )
}
