/*
 * Wraps Android's TextToSpeech behind VoiceEngine. createEngine builds the engine asynchronously,
 * and its init listener marks it ready, applies a Russian locale (falling back to the device
 * default) and installs a progress listener. speak stores one pending completion callback, which
 * fireOnDone clears and posts to the main thread when the utterance finishes or fails; stop and
 * shutdown drop it. speak does nothing until initialization succeeds. Voice selection rejects
 * voices needing a network connection.
 */
package com.melrevan.assistant.core.tts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale

/**
 * Voice synthesis based on Android's system [TextToSpeech], preferring Russian and
 * offering only voices that need no network connection. The engine can be switched
 * at runtime to any installed TTS provider.
 */
class SystemVoiceEngine(private val context: Context) : VoiceEngine {

    /**
     * Null before createEngine and after shutdown; every call goes through ?. so a missing engine
     * yields null, false or an empty list.
     */
    private var tts: TextToSpeech? = null
    /**
     * Reset at each createEngine start so speak ignores text while a new engine initializes.
     */
    private var ready = false
    /**
     * Kept so initialize re-creates the engine last chosen via selectEngine; null means the system
     * default.
     */
    private var enginePackage: String? = null
    /**
     * Holds only the latest speak callback; a newer speak replaces it, so the earlier one never
     * fires.
     */
    private var pendingOnDone: (() -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun initialize(onReady: (Boolean) -> Unit) {
        createEngine(enginePackage, onReady)
    }

    /** Создаёт [TextToSpeech] для пакета [engine] (или движок по умолчанию, если null). */
    private fun createEngine(engine: String?, onReady: (Boolean) -> Unit) {
        ready = false
        val listener = TextToSpeech.OnInitListener { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                val result = tts?.setLanguage(Locale("ru", "RU"))
                // If ru-RU data is missing or unsupported, the device default locale is tried
                // instead.
                if (result == TextToSpeech.LANG_MISSING_DATA ||
                    result == TextToSpeech.LANG_NOT_SUPPORTED
                ) {
                    tts?.setLanguage(Locale.getDefault())
                }
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit
                    // Success and error both complete the callback, so a caller waiting on onDone
                    // is released either way.
                    override fun onDone(utteranceId: String?) = fireOnDone()
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) = fireOnDone()
                })
            }
            onReady(ready)
        }
        tts = if (engine != null) {
            TextToSpeech(context.applicationContext, listener, engine)
        } else {
            TextToSpeech(context.applicationContext, listener)
        }
    }

    private fun fireOnDone() {
        // Clearing the callback before posting makes it run at most once, even if both onDone and
        // onError arrive.
        val callback = pendingOnDone ?: return
        pendingOnDone = null
        mainHandler.post { callback() }
    }

    override fun speak(text: String, onDone: (() -> Unit)?) {
        if (!ready) return
        pendingOnDone = onDone
        // QUEUE_FLUSH drops queued speech; all utterances share one id, so the listener simply
        // fires whatever callback is pending.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
    }

    override fun stop() {
        pendingOnDone = null
        tts?.stop()
    }

    override fun setSpeechRate(rate: Float) {
        tts?.setSpeechRate(rate)
    }

    override fun availableVoices(): List<VoiceOption> {
        val voices: Set<Voice> = tts?.voices ?: return emptyList()
        return voices
            .filter { it.locale.language == "ru" && !it.isNetworkConnectionRequired }
            .sortedWith(compareByDescending<Voice> { it.quality }.thenBy { it.name })
            .map { VoiceOption(it.name, describeVoice(it)) }
    }

    override fun currentVoiceId(): String? = tts?.voice?.name

    override fun selectVoice(voiceId: String): Boolean {
        val voice = tts?.voices?.firstOrNull { it.name == voiceId } ?: return false
        if (voice.isNetworkConnectionRequired) return false
        return tts?.setVoice(voice) == TextToSpeech.SUCCESS
    }

    override fun availableEngines(): List<EngineOption> {
        return tts?.engines.orEmpty().map { EngineOption(it.name, it.label) }
    }

    /**
     * Without an explicit selection, reports the provider's default engine package.
     */
    override fun currentEngineId(): String? = enginePackage ?: tts?.defaultEngine

    override fun selectEngine(packageName: String, onReady: (Boolean) -> Unit) {
        // The old engine is shut down first; ready stays false until the new engine's init
        // listener succeeds.
        tts?.stop()
        tts?.shutdown()
        enginePackage = packageName
        createEngine(packageName, onReady)
    }

    /** Describes a voice: its language plus the engine-reported quality. */
    private fun describeVoice(voice: Voice): String {
        val quality = when (voice.quality) {
            Voice.QUALITY_VERY_HIGH -> "высокое качество"
            Voice.QUALITY_HIGH -> "хорошее качество"
            Voice.QUALITY_NORMAL -> "обычное качество"
            Voice.QUALITY_LOW, Voice.QUALITY_VERY_LOW -> "низкое качество"
            else -> "обычное качество"
        }
        return "Русский, $quality"
    }

    override fun shutdown() {
        pendingOnDone = null
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
    }

    private companion object {
        const val UTTERANCE_ID = "announcer_utterance"
    }
}
