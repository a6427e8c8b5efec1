/*
 * Fetches the audiobook catalogue over HTTP, turns the JSON replies into BookSummary, BookDetail
 * and string lists, and formats durations for display. Every public fetch goes through getText,
 * which joins the base URL with a path, blocks the calling thread on the connection and throws
 * IOException on any non-2xx status. Callers therefore handle that exception as well as
 * JSONException from the parsers. Relative stream and cover paths in the replies are prefixed with
 * the same base URL, so the player receives absolute addresses.
 */
package com.melrevan.assistant.features.audiobooks

import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Базовый адрес API аудиокниг; системное свойство JVM `assistant.audiobooks.url` заменяет его. */
val AUDIOBOOKS_BASE_URL: String = System.getProperty("assistant.audiobooks.url", "https://catalog.example")

/**
 * «2 ч 35 мин» / «45 мин» / «2 ч» из длительности в секундах.
 */
fun formatDuration(totalSeconds: Double): String {
    // Seconds are truncated to whole minutes first, so 9299 s gives 154 minutes, then 2 h 34 min,
    // and anything under 60 s takes the early return.
    val totalMinutes = (totalSeconds / 60).toInt()
    if (totalMinutes <= 0) return "меньше минуты"
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    // Zero parts are dropped: 7200 s gives 120 minutes, hours 2 and minutes 0, so only the hours
    // branch matches.
    return when {
        hours > 0 && minutes > 0 -> "$hours ч $minutes мин"
        hours > 0 -> "$hours ч"
        else -> "$minutes мин"
    }
}

/**
 * Tracks without a known duration are skipped, and the result is null when the sum is zero, which
 * includes a book with no tracks or no durations at all.
 */
fun BookDetail.totalDurationSecondsOrNull(): Double? =
    tracks.mapNotNull { it.durationSeconds }.sum().takeIf { it > 0 }

/**
 * A null array (for example a missing chapters key) yields an empty list. A missing start_seconds
 * throws JSONException, while a missing or JSON-null end_seconds becomes null.
 */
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

/**
 * Клиент HTTP API аудиокниг; все запросы идут на [AUDIOBOOKS_BASE_URL].
 */
object AudiobooksApi {

    fun fetchBooks(
        genre: String? = null,
        author: String? = null,
        series: String? = null,
    ): List<BookSummary> {
        // Only the filters that are given are added, each URL-encoded. With genre and author set,
        // the path ends in ?genre=…&author=…; with none, it has no query string.
        val params = buildList {
            genre?.let { add("genre=${URLEncoder.encode(it, "UTF-8")}") }
            author?.let { add("author=${URLEncoder.encode(it, "UTF-8")}") }
            series?.let { add("series=${URLEncoder.encode(it, "UTF-8")}") }
        }
        val path = "/api/v1/books" + if (params.isNotEmpty()) "?" + params.joinToString("&") else ""
        // The reply must be a top-level JSON array, otherwise the JSONArray constructor throws
        // JSONException.
        val array = JSONArray(getText(path))
        return (0 until array.length()).map { parseSummary(array.getJSONObject(it)) }
    }

    fun fetchGenres(): List<String> = fetchStringList("/api/v1/genres")

    fun fetchAuthors(): List<String> = fetchStringList("/api/v1/authors")

    fun fetchSeries(): List<String> = fetchStringList("/api/v1/series")

    fun fetchBookDetail(bookId: String): BookDetail {
        val json = JSONObject(getText("/api/v1/books/$bookId"))
        return parseDetail(json)
    }

    private fun fetchStringList(path: String): List<String> {
        val array = JSONArray(getText(path))
        return (0 until array.length()).map { array.getString(it) }
    }

    private fun parseGenres(json: JSONObject): List<String> {
        // A missing genres key gives an empty list instead of an exception.
        val array = json.optJSONArray("genres") ?: JSONArray()
        return (0 until array.length()).map { array.getString(it) }
    }

    /**
     * id, title and track_count are required and throw JSONException when absent. The other text
     * fields default to empty strings, and year and total_duration_seconds become null when
     * missing or JSON null.
     */
    private fun parseSummary(json: JSONObject): BookSummary = BookSummary(
        id = json.getString("id"),
        title = json.getString("title"),
        author = json.optString("author", ""),
        narrator = json.optString("narrator", ""),
        series = json.optString("series", ""),
        year = if (json.isNull("year")) null else json.optInt("year"),
        genres = parseGenres(json),
        trackCount = json.getInt("track_count"),
        totalDurationSeconds = if (json.isNull("total_duration_seconds")) null else json.optDouble("total_duration_seconds"),
    )

    /**
     * stream_url and cover_url are joined to the base URL by plain concatenation, so a value such
     * as /media/1.mp3 is appended directly after the base URL.
     */
    private fun parseDetail(json: JSONObject): BookDetail {
        val tracksJson = json.getJSONArray("tracks")
        val tracks = (0 until tracksJson.length()).map { index ->
            val t = tracksJson.getJSONObject(index)
            Track(
                index = t.getInt("index"),
                filename = t.getString("filename"),
                title = t.getString("title"),
                durationSeconds = if (t.isNull("duration_seconds")) null else t.getDouble("duration_seconds"),
                streamUrl = "$AUDIOBOOKS_BASE_URL${t.getString("stream_url")}",
                chapters = t.optJSONArray("chapters").parseTrackChapters(),
            )
        }
        return BookDetail(
            id = json.getString("id"),
            title = json.getString("title"),
            authorFirstName = json.optString("author_first_name", ""),
            authorLastName = json.optString("author_last_name", ""),
            author = json.optString("author", ""),
            narrator = json.optString("narrator", ""),
            series = json.optString("series", ""),
            translator = json.optString("translator", ""),
            year = if (json.isNull("year")) null else json.optInt("year"),
            genres = parseGenres(json),
            description = json.optString("description", ""),
            coverUrl = if (json.isNull("cover_url")) null else "$AUDIOBOOKS_BASE_URL${json.getString("cover_url")}",
            tracks = tracks,
        )
    }

    private fun getText(path: String): String {
        val url = URL("$AUDIOBOOKS_BASE_URL$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 10 s to connect and 15 s for reads.
            connectTimeout = 10_000
            readTimeout = 15_000
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                // The error body is read only to enrich the message, and at most its first 200
                // characters are kept.
                val body = conn.errorStream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() } ?: ""
                throw IOException("сервер ответил $code" + if (body.isBlank()) "" else ": ${body.take(200)}")
            }
            return InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().readText()
        } finally {
            // This runs in finally, so the connection is released after a successful read, after
            // the thrown IOException and after read failures.
            conn.disconnect()
        }
    }
}
