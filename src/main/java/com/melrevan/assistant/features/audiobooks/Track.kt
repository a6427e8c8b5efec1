package com.melrevan.assistant.features.audiobooks

/** One track of an audiobook. */
data class Track(
    val index: Int,
    val filename: String,
    val title: String,
    /** Seconds; may be null. */
    val durationSeconds: Double?,
    val streamUrl: String,
    val chapters: List<TrackChapter> = emptyList(),
)
