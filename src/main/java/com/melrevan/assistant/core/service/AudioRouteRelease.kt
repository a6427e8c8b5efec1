package com.melrevan.assistant.core.service

import android.content.Context
import android.media.AudioManager
import android.os.Build

/**
 * Undoes the audio route the app forced for its own playback, so that a starting call gets the
 * route the system picks. Safe to call at any time; the audio mode is left as it is.
 */
object AudioRouteRelease {

    fun release(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice()
        }
        @Suppress("DEPRECATION")
        if (am.isSpeakerphoneOn) am.isSpeakerphoneOn = false
    }
}
