/*
 * Exposes the Telegram feature through the FeatureModule interface, with a fixed id and spoken
 * title, and an intent to the login screen built from the caller's context.
 */
package com.melrevan.assistant.features.telegram

import android.content.Context
import android.content.Intent
import com.melrevan.assistant.core.feature.FeatureModule

/**
 * Telegram feature entry. Always "ready"; launches [TelegramLoginActivity].
 */
class TelegramFeatureModule : FeatureModule {
    override val id: String = "telegram"
    override val announcedTitle: String = "Телеграм"

    override fun isReady(context: Context): Boolean = true
    override fun launchIntent(context: Context): Intent =
        Intent(context, TelegramLoginActivity::class.java)
}
