/*
 * Registers the photo feature as photo_assist with its spoken title, reports it ready and opens
 * PhotoAssistHomeActivity.
 */
package com.melrevan.assistant.features.photoassist

import android.content.Context
import android.content.Intent
import com.melrevan.assistant.core.feature.FeatureModule

/**
 * «Опиши фото»: сделать фото камерой и спросить у Google AI что изображено.
 */
class PhotoAssistFeatureModule : FeatureModule {

    override val id: String = "photo_assist"
    override val announcedTitle: String = "Опиши фото"

    /**
     * Nothing is checked here; camera permission is requested later by PhotoAssistActivity.
     */
    override fun isReady(context: Context): Boolean = true

    override fun launchIntent(context: Context): Intent =
        Intent(context, PhotoAssistHomeActivity::class.java)
}
