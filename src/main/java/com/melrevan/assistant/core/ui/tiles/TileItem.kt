package com.melrevan.assistant.core.ui.tiles

/**
 * Элемент сетки плиток: [label] — что рисуется на кнопке,
 * [spokenLabel] — что озвучивается; по умолчанию совпадает с [label].
 * [onActivate] — вызывается при активации плитки.
 */
data class TileItem(
    val id: String,
    val label: String,
    val onActivate: () -> Unit,
    val spokenLabel: String = label,
)
