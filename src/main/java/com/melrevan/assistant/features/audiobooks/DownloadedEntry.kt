/*
 * Gives one shape to a book that is either finished or still downloading, so a list can read id,
 * title, author and year without checking which kind it has. Finished forwards all four from its
 * summary, and InProgress stores them itself alongside the done and total counts.
 */
package com.melrevan.assistant.features.audiobooks

/** A finished book or one still downloading. */
sealed class DownloadedEntry {
    abstract val id: String
    abstract val title: String
    abstract val author: String
    abstract val year: Int?

    data class Finished(val summary: BookSummary) : DownloadedEntry() {
        override val id: String get() = summary.id
        override val title: String get() = summary.title
        override val author: String get() = summary.author
        override val year: Int? get() = summary.year
    }

    /**
     * Nothing here checks that done stays within 0..total.
     */
    data class InProgress(
        override val id: String,
        override val title: String,
        override val author: String,
        override val year: Int?,
        val done: Int,
        val total: Int,
    ) : DownloadedEntry()
}
