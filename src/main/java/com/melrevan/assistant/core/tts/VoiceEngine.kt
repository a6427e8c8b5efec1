package com.melrevan.assistant.core.tts

/**
 * Abstraction over voice synthesis engines, each able to play announcements aloud.
 */
interface VoiceEngine {

    /**
     * Create the underlying synthesis engine.
     * @param onReady callback invoked with true when speech is available.
     */
    fun initialize(onReady: (Boolean) -> Unit)

    /** Speak the given text, interrupting any ongoing speech. */
    fun speak(text: String, onDone: (() -> Unit)? = null)

    /** Stop any ongoing speech. */
    fun stop()

    /** Set the speaking rate (1.0 is normal). */
    fun setSpeechRate(rate: Float)

    /** Available voices for the user to choose from, best first. */
    fun availableVoices(): List<VoiceOption>

    /** The id of the voice currently in use, or null if it cannot be determined. */
    fun currentVoiceId(): String?

    /**
     * Switch to the voice with the given [voiceId].
     * @return true if the voice was found and applied.
     */
    fun selectVoice(voiceId: String): Boolean

    /** TTS engines (providers) installed on the device. */
    fun availableEngines(): List<EngineOption>

    /** The engine package id currently in use. */
    fun currentEngineId(): String?

    /**
     * Re-create the engine with another provider. Completes asynchronously:
     * [onReady] is invoked as soon as the new engine is initialized.
     */
    fun selectEngine(packageName: String, onReady: (Boolean) -> Unit)

    /** Release TTS resources. */
    fun shutdown()
}
