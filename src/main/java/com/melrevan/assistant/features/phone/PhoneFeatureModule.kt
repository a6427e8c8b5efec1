/*
 * Registers the phone feature under the id "phone". It always reports ready, and its launch intent
 * opens PhoneHomeActivity.
 */
package com.melrevan.assistant.features.phone

import android.content.Context
import android.content.Intent
import com.melrevan.assistant.core.feature.FeatureModule

class PhoneFeatureModule : FeatureModule {
    override val id = "phone"
    override val announcedTitle = "Телефон"

    override fun isReady(context: Context) = true

    override fun launchIntent(context: Context) =
        Intent(context, PhoneHomeActivity::class.java)
}
