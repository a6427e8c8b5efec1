/*
 * Registers the audiobooks feature under its id with a spoken title. It reports the feature as
 * ready for any context and opens AudiobooksHomeActivity through an explicit intent.
 */
package com.melrevan.assistant.features.audiobooks

import android.content.Context
import android.content.Intent
import com.melrevan.assistant.core.feature.FeatureModule

/**
 * Модуль функции «Аудиокниги»: открывает [AudiobooksHomeActivity].
 */
class AudiobooksFeatureModule : FeatureModule {

    override val id: String = "audiobooks"

    override val announcedTitle: String = "Аудиокниги"

    override fun isReady(context: Context): Boolean = true

    override fun launchIntent(context: Context): Intent =
        Intent(context, AudiobooksHomeActivity::class.java)
}
