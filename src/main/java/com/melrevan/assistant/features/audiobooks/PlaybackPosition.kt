/*
 * Keeps one chapter index and millisecond offset for each book id in private shared preferences,
 * under keys made from the id plus a suffix. get returns null until save has run for that id; save
 * writes both keys in one asynchronous edit.
 */
package com.melrevan.assistant.features.audiobooks

import android.content.Context
import android.content.SharedPreferences

object PlaybackPosition {

    private const val PREFS = "audiobooks_playback"

    fun get(context: Context, bookId: String): PlaybackPositionData? {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Presence depends only on the chapter key; e.g. id "b1" is checked as "b1_chapter".
        val hasData = prefs.contains(bookId + "_chapter")
        return if (!hasData) null
               else PlaybackPositionData(
                   prefs.getInt(bookId + "_chapter", 0),
                   prefs.getInt(bookId + "_position", 0),
               )
    }

    fun save(context: Context, bookId: String, chapterIndex: Int, positionMs: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(bookId + "_chapter", chapterIndex)
            .putInt(bookId + "_position", positionMs)
            .apply()
    }
}
