package com.melrevan.assistant

import android.app.Activity
import android.app.KeyguardManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView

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

/**
 * Robolectric's WebView runs no script and keeps only the last one, while the app's pages are
 * given their work and then a poll at once. This keeps every script; tests that answer a page use
 * it through `@Config(shadows = ...)`.
 */
@Implements(WebView::class)
class ScriptLogWebViewShadow : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
