package com.melrevan.assistant.core.tts

/**
 * Описание движка синтеза речи, доступного на устройстве.
 *
 * @property packageName package name движка (его идентификатор).
 * @property label отображаемое имя движка.
 */
data class EngineOption(
    val packageName: String,
    val label: String,
)
