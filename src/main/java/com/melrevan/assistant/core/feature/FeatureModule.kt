package com.melrevan.assistant.core.feature

import android.content.Context
import android.content.Intent

/**
 * A single app feature.
 *
 * To add a new feature:
 * 1. Create a new package under com.melrevan.assistant.features.<name>
 * 2. Implement FeatureModule and return a launcher Intent
 * 3. Register it in FeatureRegistry.modules
 */
interface FeatureModule {
    /**
     * Nothing in FeatureRegistry.modules checks that ids are unique, so each module must pick a
     * distinct one.
     */
    val id: String
    val announcedTitle: String

    // Whether the feature is currently usable
    fun isReady(context: Context): Boolean

    // Intent to launch the feature's main screen
    fun launchIntent(context: Context): Intent
}
