/*
 * Turns YouTube Data API v3 responses into pages of video summaries. search and channelUploads
 * each fetch one JSON page through get and keep the id, title and channel name of each item.
 * withDurations then makes one more /videos call to attach durations parsed by
 * parseIso8601Duration. nextToken passes the continuation token through, so callers get the next
 * page by handing it back. channelUploads first asks /channels for the uploads playlist and then
 * lists it through /playlistItems. Network failures, non-2xx statuses and unreadable bodies come
 * out of get as IOException with a Russian message.
 */
package com.melrevan.assistant.features.youtube

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// Корень v3 Data API и ключ API. Настройка assistant.youtube.url подменяет корень (стенд-сервер).
private val API_BASE = System.getProperty("assistant.youtube.url", "https://www.googleapis.com/youtube/v3")
const val YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY"

/** Одна страница видео; [nextPageToken] — null, если дальше страниц нет. */
data class VideoPage(val items: List<VideoSummary>, val nextPageToken: String?)

/** Видео в списке: длительность в секундах, null — неизвестна. */
data class VideoSummary(
    val id: String,
    val title: String,
    val channelTitle: String,
    val durationSeconds: Int?,
)

/**
 * Поиск и видео канала через YouTube Data API v3. Все вызовы блокирующие (звать не с главного
 * потока) и при сбое бросают [IOException] с сообщением, которое можно произнести.
 */
object YoutubeApi {
    /**
     * Kept as a string because get takes String? values; it is sent as maxResults, asking for up
     * to 20 entries per page.
     */
    private const val PAGE_SIZE = "20"

    /** Видео по запросу [query]; [pageToken] — токен следующей страницы из прошлого ответа. */
    fun search(query: String, pageToken: String? = null): VideoPage {
        // A null pageToken is dropped by get, so the request asks for the first page; type=video
        // makes items carry id.videoId.
        val json = get("search", "part" to "snippet", "type" to "video", "q" to query,
            "maxResults" to PAGE_SIZE, "pageToken" to pageToken)
        // Items without a non-blank id.videoId are skipped; a missing snippet gives empty title
        // and channel, because optString returns "" for absent keys.
        val found = items(json).mapNotNull { item ->
            val id = item.optJSONObject("id")?.optString("videoId")?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            val snippet = item.optJSONObject("snippet") ?: JSONObject()
            Triple(id, snippet.optString("title"), snippet.optString("channelTitle"))
        }
        // Order of found is kept; durations are matched by id afterwards.
        return VideoPage(withDurations(found), nextToken(json))
    }

    /** Загрузки канала: плейлист uploads из /channels, затем его страница из /playlistItems. */
    fun channelUploads(channelId: String, pageToken: String? = null): VideoPage {
        // An unknown channel id returns no items, which ends in the "канал не найден" exception
        // below; this lookup repeats on every page request.
        val channel = get("channels", "part" to "contentDetails", "id" to channelId)
        val uploads = items(channel).firstOrNull()
            ?.optJSONObject("contentDetails")?.optJSONObject("relatedPlaylists")
            ?.optString("uploads")?.takeIf { it.isNotBlank() }
            ?: throw IOException("канал не найден")
        // pageToken here pages through the playlist items, not the channels response.
        val json = get("playlistItems", "part" to "snippet", "playlistId" to uploads,
            "maxResults" to PAGE_SIZE, "pageToken" to pageToken)
        val found = items(json).mapNotNull { item ->
            val snippet = item.optJSONObject("snippet") ?: return@mapNotNull null
            val id = snippet.optJSONObject("resourceId")?.optString("videoId")
                ?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // The uploader name of the item is preferred; when it is blank, the snippet's own
            // channelTitle is used.
            val channelTitle = snippet.optString("videoOwnerChannelTitle")
                .ifBlank { snippet.optString("channelTitle") }
            Triple(id, snippet.optString("title"), channelTitle)
        }
        return VideoPage(withDurations(found), nextToken(json))
    }

    /** Длительности одним запросом /videos; видео без ответа остаются с null. */
    private fun withDurations(found: List<Triple<String, String, String>>): List<VideoSummary> {
        // An empty page makes no /videos call. Otherwise ids are joined as "a,b,c", and any id
        // missing from the reply or with an unparsable duration maps to null through
        // durations[id].
        val durations = if (found.isEmpty()) emptyMap() else
            items(get("videos", "part" to "contentDetails", "id" to found.joinToString(",") { it.first }))
                .associate { v ->
                    v.optString("id") to v.optJSONObject("contentDetails")?.optString("duration")
                        ?.let { parseIso8601Duration(it) }
                }
        return found.map { (id, title, channel) -> VideoSummary(id, title, channel, durations[id]) }
    }

    /**
     * A missing items array gives an empty list, and entries that are not objects are skipped.
     */
    private fun items(json: JSONObject): List<JSONObject> {
        val arr = json.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * A missing key comes back from optString as "", which turns into null here.
     */
    private fun nextToken(json: JSONObject): String? =
        json.optString("nextPageToken").takeIf { it.isNotBlank() }

    /** GET {API_BASE}/[endpoint] с ключом; null-параметры пропускаются. */
    private fun get(endpoint: String, vararg params: Pair<String, String?>): JSONObject {
        // The key is appended last, and null values are filtered before encoding so URLEncoder
        // never gets null. For example, q="cats dogs" with a null pageToken gives
        // "q=cats+dogs&key=…". Only values are encoded, not names.
        val query = (params.toList() + ("key" to YOUTUBE_API_KEY))
            .filter { it.second != null }
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val conn = URL("$API_BASE/$endpoint?$query").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            // Reading responseCode is what sends the request, so connect failures and timeouts are
            // rewrapped here.
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                throw IOException("нет связи с Ютубом", e)
            }
            // errorStream can be null; orEmpty then yields "", whose parse fails inside
            // runCatching, leaving message null.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (code !in 200..299) {
                // Google кладёт объяснение в error.message.
                val message = runCatching { JSONObject(body).getJSONObject("error").optString("message") }
                    .getOrNull()?.takeIf { it.isNotBlank() }
                // For example, code 403 with error.message "quota" becomes "Ютуб ответил кодом
                // 403: quota".
                throw IOException("Ютуб ответил кодом $code" + (message?.let { ": $it" } ?: ""))
            }
            // A 2xx reply whose body is not a JSON object, such as an empty body, is reported as
            // an unclear reply.
            return try {
                JSONObject(body)
            } catch (e: Exception) {
                throw IOException("непонятный ответ Ютуба", e)
            }
        } finally {
            // Runs on both the return and the throw paths.
            conn.disconnect()
        }
    }
}

/** 120 -> "2:00". */
fun formatVideoDuration(totalSeconds: Int): String {
    // For example, 3725 gives h=1, m=2, s=5 → "1:02:05", and 125 gives "2:05".
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Accepts only the PT form with optional H, M and S parts. "PT1H2M3S" gives 3723. Forms with days,
 * such as "P1DT2H", do not match and give null. A digit run too large for Int becomes 0 for that
 * part.
 */
internal fun parseIso8601Duration(value: String): Int? {
    val match = Regex("""PT(?:(\d+)H)?(?:(\d+)M)?(?:(\d+)S)?""").matchEntire(value) ?: return null
    val (h, m, s) = match.destructured
    if (h.isEmpty() && m.isEmpty() && s.isEmpty()) return null
    return (h.toIntOrNull() ?: 0) * 3600 + (m.toIntOrNull() ?: 0) * 60 + (s.toIntOrNull() ?: 0)
}
