// Stand-in for YouTube's servers (the Data API v3, watch pages and the media hosts), run on
// 127.0.0.1 for the tests. Every answer is computed from a folder of videos.
package com.melrevan.assistant.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * A small YouTube over [folder], laid out as `<channel title>/<video title>.<ext>` for a video with
 * sound, or `<video title>.video.<ext>` plus `<video title>.audio.<ext>` for separate video-only
 * and audio streams (an `.audio` file alone is a sound-only video). Ids are derived from the names;
 * durations and bitrates are read from WAV headers (unknown for other files).
 *
 * Serves `/youtube/v3/{search,videos,channels,playlistItems}` (a `key` is required, pages by
 * `maxResults`/`pageToken`), `/watch?v=<id>` with the page's `ytInitialPlayerResponse`, and
 * `/media/<id>/<stream>` with the files themselves.
 */
class YoutubeServer(private val folder: File) : AutoCloseable {

    class Video(val id: String, val title: String, val channel: String, val streams: Map<String, File>) {
        /** Seconds, from the first stream that is a WAV file; null when none is. */
        val durationSeconds: Int? get() = streams.values.firstNotNullOfOrNull { wav(it) }?.let { it.second / it.first }
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "youtube-stand-in").apply { isDaemon = true } }
        createContext("/") { ex -> runCatching { handle(ex) }.onFailure { send(ex, 500, "text/plain", "$it".toByteArray()) } }
        start()
    }

    val url: String = "http://127.0.0.1:${server.address.port}"

    /** The Data API root, for `assistant.youtube.url`. */
    val apiUrl: String = "$url/youtube/v3"

    override fun close() = server.stop(0)

    fun videos(): List<Video> =
        (folder.listFiles()?.filter { it.isDirectory } ?: emptyList()).sortedBy { it.name }.flatMap { dir ->
            (dir.listFiles() ?: emptyArray()).groupBy { streamOf(it).first }.toSortedMap().map { (title, files) ->
                Video(hash("${dir.name}/$title", 11), title, dir.name, files.associate { streamOf(it).second to it })
            }
        }

    fun channelId(channel: String) = "UC" + hash(channel, 22)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when {
            path.startsWith("/youtube/v3/") -> {
                if (q["key"].isNullOrBlank()) return error(ex, 403, "The request is missing an API key.")
                api(ex, path.removePrefix("/youtube/v3/"), q)
            }
            path == "/watch" -> watchPage(ex, q["v"].orEmpty())
            path.startsWith("/media/") -> {
                val (id, stream) = path.removePrefix("/media/").split("/").let { it[0] to it.getOrElse(1) { "" } }
                val file = videos().firstOrNull { it.id == id }?.streams?.get(stream)
                    ?: return send(ex, 404, "text/plain", "no such stream".toByteArray())
                // Each request gets the whole file with status 200, because any Range header is
                // ignored, whereas YouTube's media hosts serve byte ranges.
                send(ex, 200, mime(file, stream), file.readBytes())
            }
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun api(ex: HttpExchange, endpoint: String, q: Map<String, String>) {
        val all = videos()
        when (endpoint) {
            "search" -> {
                val words = q["q"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
                // A video matches only when every query word occurs as a substring of its title or
                // channel name, and hits keep the folder order (channel, then title); YouTube's
                // search also ranks results by relevance and looks beyond these two fields.
                val hits = all.filter { v -> words.all { "${v.title} ${v.channel}".lowercase().contains(it) } }
                page(ex, hits, q) { v ->
                    JSONObject().put("id", JSONObject().put("kind", "youtube#video").put("videoId", v.id))
                        .put("snippet", JSONObject().put("title", v.title).put("channelTitle", v.channel)
                            .put("channelId", channelId(v.channel)))
                }
            }
            "videos" -> {
                val ids = q["id"].orEmpty().split(",")
                val items = ids.mapNotNull { id -> all.firstOrNull { it.id == id } }.map { v ->
                    val details = JSONObject()
                    // The duration always carries hours and minutes, so 75 seconds gives
                    // "PT0H1M15S", and it is left out when no stream is a WAV file; YouTube drops
                    // zero parts ("PT1M15S") and gives a duration for every processed video.
                    v.durationSeconds?.let { details.put("duration", "PT${it / 3600}H${it % 3600 / 60}M${it % 60}S") }
                    JSONObject().put("id", v.id).put("contentDetails", details)
                }
                json(ex, JSONObject().put("items", JSONArray(items)))
            }
            "channels" -> {
                val names = all.map { it.channel }.distinct().filter { channelId(it) == q["id"] }
                json(ex, JSONObject().put("items", JSONArray(names.map { name ->
                    JSONObject().put("id", channelId(name)).put("snippet", JSONObject().put("title", name))
                        .put("contentDetails", JSONObject().put("relatedPlaylists",
                            JSONObject().put("uploads", "UU" + channelId(name).removePrefix("UC"))))
                })))
            }
            "playlistItems" -> {
                val channel = all.map { it.channel }.distinct()
                    .firstOrNull { "UU" + channelId(it).removePrefix("UC") == q["playlistId"] }
                    ?: return error(ex, 404, "The playlist identified with the request's playlistId parameter cannot be found.")
                page(ex, all.filter { it.channel == channel }, q) { v ->
                    JSONObject().put("snippet", JSONObject().put("title", v.title).put("channelTitle", v.channel)
                        .put("videoOwnerChannelTitle", v.channel)
                        .put("resourceId", JSONObject().put("kind", "youtube#video").put("videoId", v.id)))
                }
            }
            else -> error(ex, 404, "Unknown endpoint $endpoint")
        }
    }

    /** One page of [list]: the page token is the offset of the page's first entry. */
    private fun page(ex: HttpExchange, list: List<Video>, q: Map<String, String>, item: (Video) -> JSONObject) {
        val size = (q["maxResults"]?.toIntOrNull() ?: 5).coerceIn(0, 50)
        val from = q["pageToken"]?.let { it.toIntOrNull() ?: return error(ex, 400, "Invalid page token") } ?: 0
        val body = JSONObject().put("items", JSONArray(list.drop(from).take(size).map(item)))
            .put("pageInfo", JSONObject().put("totalResults", list.size).put("resultsPerPage", size))
        if (from + size < list.size) body.put("nextPageToken", "${from + size}")
        json(ex, body)
    }

    private fun watchPage(ex: HttpExchange, id: String) {
        val v = videos().firstOrNull { it.id == id }
        val player = if (v == null) {
            JSONObject().put("playabilityStatus", JSONObject().put("status", "ERROR").put("reason", "Video unavailable"))
        } else {
            fun format(stream: String, file: File) = JSONObject().put("url", "$url/media/${v.id}/$stream")
                .put("mimeType", mime(file, stream)).apply {
                    wav(file)?.let { put("bitrate", it.first * 8).put("averageBitrate", it.first * 8) }
                }
            val streams = v.streams.entries.sortedBy { it.key }
            JSONObject().put("playabilityStatus", JSONObject().put("status", "OK"))
                .put("videoDetails", JSONObject().put("videoId", v.id).put("title", v.title).put("author", v.channel)
                    .put("lengthSeconds", "${v.durationSeconds ?: 0}"))
                .put("streamingData", JSONObject()
                    .put("formats", JSONArray(streams.filter { it.key == "main" }.map { format(it.key, it.value) }))
                    .put("adaptiveFormats", JSONArray(streams.filter { it.key != "main" }.map { format(it.key, it.value) })))
        }
        val title = v?.title ?: "YouTube"
        val html = "<!DOCTYPE html><html><head><title>$title - YouTube</title></head><body>" +
            "<script>var ytInitialPlayerResponse = $player;</script></body></html>"
        send(ex, 200, "text/html; charset=utf-8", html.toByteArray())
    }

    private fun error(ex: HttpExchange, code: Int, message: String) =
        json(ex, JSONObject().put("error", JSONObject().put("code", code).put("message", message)), code)

    private fun json(ex: HttpExchange, body: JSONObject, code: Int = 200) =
        send(ex, code, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private companion object {
        /** "Title.video.wav" -> ("Title", "video"); "Title.wav" -> ("Title", "main"). */
        fun streamOf(f: File): Pair<String, String> {
            val base = f.name.substringBeforeLast(".")
            val role = base.substringAfterLast(".", "")
            return if (role == "video" || role == "audio") base.substringBeforeLast(".") to role else base to "main"
        }

        fun mime(f: File, stream: String): String {
            val kind = if (stream == "audio") "audio" else "video"
            return "$kind/${f.extension.lowercase()}"
        }

        fun hash(s: String, len: Int): String =
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())).take(len)

        /** (byte rate, data bytes) from a WAV header, or null for anything else. */
        fun wav(f: File): Pair<Int, Int>? = runCatching {
            RandomAccessFile(f, "r").use { r ->
                val head = ByteArray(12).also { r.readFully(it) }
                if (String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE") return null
                var byteRate = 0
                while (r.filePointer + 8 <= r.length()) {
                    val chunk = ByteArray(8).also { r.readFully(it) }
                    val size = le(chunk, 4)
                    when (String(chunk, 0, 4)) {
                        "fmt " -> { val fmt = ByteArray(size).also { r.readFully(it) }; byteRate = le(fmt, 8) }
                        "data" -> return if (byteRate > 0) byteRate to size else null
                        else -> r.seek(r.filePointer + size)
                    }
                }
                null
            }
        }.getOrNull()

        fun le(b: ByteArray, at: Int) = (0 until 4).sumOf { (b[at + it].toInt() and 0xff) shl (8 * it) }
    }
}
