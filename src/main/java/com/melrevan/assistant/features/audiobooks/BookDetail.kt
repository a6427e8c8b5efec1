/*
 * Holds everything known about one book: the author as separate first and last names and as one
 * combined string, an optional year and cover, and its track list.
 */
package com.melrevan.assistant.features.audiobooks

data class BookDetail(
    val id: String,
    val title: String,
    val authorFirstName: String,
    val authorLastName: String,
    val author: String,
    val narrator: String,
    val series: String,
    val translator: String,
    val year: Int?,
    val genres: List<String>,
    val description: String,
    val coverUrl: String?,
    val tracks: List<Track>
)
