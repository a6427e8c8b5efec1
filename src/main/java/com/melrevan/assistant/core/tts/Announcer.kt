package com.melrevan.assistant.core.tts

import android.content.Context

/**
 * Основной интерфейс для произнесения текстов.
 * По умолчанию использует [SystemVoiceEngine] (системный TextToSpeech Android).
 * При создании выбирает сохранённый движок, если он есть.
 *
 * Обеспечивает ленивую инициализацию с отложенной очередью: если `announce()`
 * вызван до завершения инициализации, реплика запоминается и
 * произносится, как только движок готов.
 */
class Announcer private constructor(context: Context) {

    private val appContext: Context = context.applicationContext
    private val engine: VoiceEngine = SystemVoiceEngine(appContext)

    private var isReady = false
    private var pendingText: String? = null
    private var pendingOnDone: (() -> Unit)? = null

    init {
        val savedEngine = loadSavedEngineId()
        // If an engine package was saved, selecting it also serves as initialization. Otherwise
        // the default engine is initialized.
        val initialize: (((Boolean) -> Unit) -> Unit) = if (savedEngine != null) {
            { cb -> engine.selectEngine(savedEngine, cb) }
        } else {
            { cb -> engine.initialize(cb) }
        }
        // Only a successful initialization flushes the pending phrase. On failure isReady stays
        // false, and later calls keep replacing the pending phrase.
        initialize { ok ->
            isReady = ok
            if (ok) {
                // The saved voice is applied before the pending phrase is spoken, so that phrase
                // already uses it.
                loadSavedVoiceId()?.let { engine.selectVoice(it) }
                pendingText?.let { engine.speak(it, pendingOnDone) }
                pendingText = null
                pendingOnDone = null
            }
        }
    }

    /**
     * Передаёт [text] движку на произнесение.
     * Пустые или состоящие только из пробелов строки пропускаются,
     * и [onDone] для них вызывается сразу.
     */
    fun announce(text: String, onDone: (() -> Unit)? = null) {
        // Blank text invokes onDone synchronously, before returning.
        if (text.isBlank()) {
            onDone?.invoke()
            return
        }
        if (!isReady) {
            // Запоминаем до инициализации — движок произнесёт когда готов.
            pendingText = text
            pendingOnDone = onDone
            return
        }
        engine.speak(text, onDone)
    }

    /**
     * То же что [announce].
     */
    fun announceBrief(text: String, onDone: (() -> Unit)? = null) {
        announce(text, onDone)
    }

    /**
     * Останавливает произнесение немедленно.
     */
    fun stop() {
        engine.stop()
    }

    /**
     * Устанавливает скорость речи движка.
     */
    fun setSpeechRate(rate: Float) {
        engine.setSpeechRate(rate)
    }

    // -- Управление голосами --------------------------------------------

    fun availableVoices(): List<VoiceOption> = engine.availableVoices()

    fun currentVoiceId(): String? = engine.currentVoiceId()

    fun selectVoice(voiceId: String): Boolean {
        val ok = engine.selectVoice(voiceId)
        if (ok) {
            // The voice is persisted only when the engine accepted it.
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_VOICE_ID, voiceId).apply()
        }
        return ok
    }

    // -- Управление движками --------------------------------------------

    fun availableEngines(): List<EngineOption> = engine.availableEngines()

    fun currentEngineId(): String? = engine.currentEngineId()

    fun selectEngine(packageName: String, onDone: (Boolean) -> Unit) {
        engine.selectEngine(packageName) { ok ->
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (ok) {
                // При смене движка сохранённый голос сбрасывается.
                prefs.edit().putString(KEY_ENGINE_ID, packageName).remove(KEY_VOICE_ID).apply()
            }
            onDone(ok)
        }
    }

    fun shutdown() {
        engine.shutdown()
    }

    // -- Персистентность -------------------------------------------------

    private fun loadSavedVoiceId(): String? =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_VOICE_ID, null)

    private fun loadSavedEngineId(): String? =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ENGINE_ID, null)

    companion object {
        private const val PREFS_NAME = "announcer_prefs"
        private const val KEY_VOICE_ID = "voice_id"
        private const val KEY_ENGINE_ID = "engine_id"

        @Volatile
        private var instance: Announcer? = null

        fun get(context: Context): Announcer =
            instance ?: synchronized(this) {
                // Double-checked creation. Only the first caller's context is used, reduced to the
                // application context so no Activity is held.
                instance ?: Announcer(context.applicationContext).also { instance = it }
            }
    }
}
