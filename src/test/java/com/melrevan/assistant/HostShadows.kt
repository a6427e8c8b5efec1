package com.melrevan.assistant

import android.app.Activity
import android.app.KeyguardManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowTextToSpeech

// Where Robolectric, the app's host, acts unlike a device. Registered in robolectric.properties.

/** Android takes the null callback that GamepadActivity passes; Robolectric's shadow calls it unchecked. */
@Implements(KeyguardManager::class)
class NullCallbackKeyguardShadow : ShadowKeyguardManager() {
    @Implementation
    override fun requestDismissKeyguard(activity: Activity, callback: KeyguardManager.KeyguardDismissCallback?) {
        if (callback != null) super.requestDismissKeyguard(activity, callback)
    }
}

/** A device's TTS engine connects and reports SUCCESS; Robolectric's never calls the init listener. */
@Implements(TextToSpeech::class)
class ConnectingTextToSpeechShadow : ShadowTextToSpeech() {
    @Implementation
    override fun initTts(): Int {
        Handler(Looper.getMainLooper()).post { onInitListener?.onInit(TextToSpeech.SUCCESS) }
        return TextToSpeech.SUCCESS
    }
}
