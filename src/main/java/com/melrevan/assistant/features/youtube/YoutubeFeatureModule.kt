package com.melrevan.assistant.features.youtube

import android.content.Context
import android.content.Intent

import com.melrevan.assistant.core.feature.FeatureModule

/**
 * Точка подключения фичи YouTube к ядру.
 */
class YoutubeFeatureModule : FeatureModule {

    override val id = "youtube"

    override val announcedTitle = "Ютуб"

    // Вход проверяется уже на главном экране YouTube.
    override fun isReady(context: Context): Boolean = true

    /**
     * This is never null: the hub always opens, even when signed out.
     */
    override fun launchIntent(context: Context): Intent =
        Intent(context, YoutubeHomeActivity::class.java)
}
