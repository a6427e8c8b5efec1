package com.melrevan.assistant.features.audiobooks

/** Summary of one audiobook (no track/chapter detail). */
data class BookSummary(
    val id: String,
    val title: String,
    val author: String,
    val narrator: String,
    val series: String,
    val year: Int?,
    val genres: List<String>,
    val trackCount: Int,
    val totalDurationSeconds: Double?,
)
