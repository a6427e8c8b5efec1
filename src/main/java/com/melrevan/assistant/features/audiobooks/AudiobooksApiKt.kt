@file:JvmName("AudiobooksApiKt")

package com.melrevan.assistant.features.audiobooks

import org.json.JSONArray

/** Базовый адрес API аудиокниг; системное свойство JVM `assistant.audiobooks.url` заменяет его. */
val AUDIOBOOKS_BASE_URL: String = System.getProperty("assistant.audiobooks.url", "https://catalog.example")

/**
 * «2 ч 35 мин» / «45 мин» / «2 ч» из длительности в секундах.
 */
fun formatDuration(totalSeconds: Double): String {
    // Truncates to whole minutes: 9330 s gives 155 min, shown as "2 ч 35 мин"; under 60 s gives
    // "меньше минуты".
    val totalMinutes = (totalSeconds / 60).toInt()
    if (totalMinutes <= 0) return "меньше минуты"
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return when {
        hours > 0 && minutes > 0 -> "$hours ч $minutes мин"
        hours > 0 -> "$hours ч"
        else -> "$minutes мин"
    }
}

/**
 * Tracks without a duration are skipped, and a total of 0 becomes null.
 */
fun BookDetail.totalDurationSecondsOrNull(): Double? =
    tracks.mapNotNull { it.durationSeconds }.sum().takeIf { it > 0 }

fun JSONArray?.parseTrackChapters(): List<TrackChapter> {
    if (this == null) return emptyList()
    return (0 until length()).map { index ->
        val c = getJSONObject(index)
        TrackChapter(
            title = c.optString("title", ""),
            startSeconds = c.getDouble("start_seconds"),
            endSeconds = if (c.isNull("end_seconds")) null else c.optDouble("end_seconds"),
        )
    }
}
