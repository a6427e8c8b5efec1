/*
 * Holds the chapter index and millisecond offset saved for one book.
 */
package com.melrevan.assistant.features.audiobooks

data class PlaybackPositionData(val chapterIndex: Int, val positionMs: Int)
