// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor): reads one video's
// title and streams from its watch page.
package org.schabi.newpipe.extractor.stream

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ExtractionException

/**
 * Setting `assistant.youtube.watch.url`: the host watch pages are fetched from (a stand-in server
 * on this machine in tests); by default YouTube itself.
 */
private val WATCH_BASE = System.getProperty("assistant.youtube.watch.url", "https://www.youtube.com")

private val VIDEO_ID = Regex("""[?&]v=([a-zA-Z0-9_-]+)""")

/**
 * [fetchPage] downloads the watch page through the app's downloader and reads the player JSON the
 * page embeds (`ytInitialPlayerResponse`): `videoDetails.title`, `streamingData.formats` (video
 * with sound) and `streamingData.adaptiveFormats` (video-only and audio, told apart by mimeType).
 */
class StreamExtractor(private val url: String) {
    private var player: JSONObject? = null

    fun fetchPage() {
        val id = VIDEO_ID.find(url)?.groupValues?.get(1)
            ?: throw ExtractionException("Not a watch URL: $url")
        val response = NewPipe.getDownloader().execute(Request("GET", "$WATCH_BASE/watch?v=$id"))
        if (response.responseCode != 200) {
            throw ExtractionException("Watch page answered ${response.responseCode}")
        }
        val page = response.responseBody
        val marker = page.indexOf("ytInitialPlayerResponse")
        val start = if (marker < 0) -1 else page.indexOf('{', marker)
        if (start < 0) throw ExtractionException("No player response on the watch page")
        val json = try {
            JSONTokener(page.substring(start)).nextValue() as JSONObject
        } catch (e: Exception) {
            throw ExtractionException("Unreadable player response", e)
        }
        val status = json.optJSONObject("playabilityStatus")
        if (status != null && status.optString("status", "OK") != "OK") {
            throw ExtractionException(status.optString("reason").ifBlank { status.optString("status") })
        }
        player = json
    }

    val name: String
        get() = loaded().optJSONObject("videoDetails")?.optString("title").orEmpty()

    val videoStreams: List<VideoStream>
        get() = formats("formats").map { VideoStream(it.optString("qualityLabel"), it.getString("url")) }

    val videoOnlyStreams: List<VideoStream>
        get() = formats("adaptiveFormats").filter { it.optString("mimeType").startsWith("video/") }
            .map { VideoStream(it.optString("qualityLabel"), it.getString("url")) }

    val audioStreams: List<AudioStream>
        get() = formats("adaptiveFormats").filter { it.optString("mimeType").startsWith("audio/") }
            .map { AudioStream(it.optInt("averageBitrate", it.optInt("bitrate", -1)), it.getString("url")) }

    private fun loaded(): JSONObject =
        player ?: throw IllegalStateException("fetchPage was not called")

    /** Entries of a streamingData list that carry a direct URL. */
    private fun formats(key: String): List<JSONObject> {
        val arr: JSONArray = loaded().optJSONObject("streamingData")?.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { it.has("url") }
    }
}
