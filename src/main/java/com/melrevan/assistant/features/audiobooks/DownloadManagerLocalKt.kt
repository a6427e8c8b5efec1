package com.melrevan.assistant.features.audiobooks

/**
 * Entries with a year come first (false sorts before true), by ascending year, then by title
 * ignoring case. Undated books go last.
 */
internal val byYearThenTitle = compareBy<DownloadedEntry>(
    { it.year == null },
    { it.year ?: 0 },
    { it.title.lowercase() },
)
