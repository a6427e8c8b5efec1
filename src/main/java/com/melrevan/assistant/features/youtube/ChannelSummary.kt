package com.melrevan.assistant.features.youtube

/** A YouTube channel: its id, title and optional thumbnail URL. */
data class ChannelSummary(
    val id: String,
    val title: String,
    val thumbnailUrl: String?
)
