/*
 * Holds the app's fixed list of feature modules, each constructed once when this object is first
 * accessed.
 */
package com.melrevan.assistant.core.feature

import com.melrevan.assistant.features.audiobooks.AudiobooksFeatureModule
import com.melrevan.assistant.features.phone.PhoneFeatureModule
import com.melrevan.assistant.features.photoassist.PhotoAssistFeatureModule
import com.melrevan.assistant.features.telegram.TelegramFeatureModule
import com.melrevan.assistant.features.vpn.VpnFeatureModule
import com.melrevan.assistant.features.youtube.YoutubeFeatureModule

object FeatureRegistry {
    /**
     * Callers iterating modules see features in this order; adding a feature means appending its
     * module instance here.
     */
    val modules: List<FeatureModule> = listOf(
        YoutubeFeatureModule(),
        TelegramFeatureModule(),
        AudiobooksFeatureModule(),
        PhoneFeatureModule(),
        PhotoAssistFeatureModule(),
        VpnFeatureModule()
    )
}
