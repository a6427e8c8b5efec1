/*
 * Holds one chapter of a track: its title, start and optional end.
 */
package com.melrevan.assistant.features.audiobooks

data class TrackChapter(
    val title: String,
    val startSeconds: Double,
    val endSeconds: Double?,
)
