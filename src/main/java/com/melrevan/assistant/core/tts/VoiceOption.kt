package com.melrevan.assistant.core.tts

/**
 * Голос движка синтеза речи, который можно выбрать.
 *
 * @property id имя голоса ([android.speech.tts.Voice.getName]), его идентификатор.
 * @property label озвучиваемое описание голоса.
 */
data class VoiceOption(
    val id: String,
    val label: String,
)
