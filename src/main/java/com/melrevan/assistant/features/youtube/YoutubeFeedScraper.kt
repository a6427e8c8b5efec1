package com.melrevan.assistant.features.youtube

import org.json.JSONArray
import org.json.JSONObject

/**
 * Walks a raw InnerTube JSON tree and pulls out video / channel entries by the renderer objects
 * YouTube reuses across list surfaces (videoRenderer, compactVideoRenderer, channelRenderer, ...).
 * Key-agnostic: nesting paths aren't hardcoded, renderers are found by their type-name keys.
 * Defensive: a missing field just skips the entry, so an empty result is a valid outcome.
 */
object YoutubeFeedScraper {

    data class FeedVideo(
        val videoId: String,
        val title: String,
        val channelTitle: String,
        /** `percentDurationWatched` from a `thumbnailOverlayResumePlaybackRenderer` when present
         * (a partially-watched video), else null. */
        val resumePercent: Double? = null,
    )

    data class FeedChannel(val channelId: String, val title: String)

    /**
     * Walks [root] and collects renderer-shaped video entries in the order YouTube returns them,
     * capped at [maxCount]. Unknown renderer shapes are skipped, not errored.
     */
    fun extractVideos(root: JSONObject, maxCount: Int = 40): List<FeedVideo> {
        val results = mutableListOf<FeedVideo>()
        walk(root, results, maxCount) { key, node ->
            // Some surfaces wrap videos in `lockupViewModel` instead of the *Renderer-keyed shapes.
            when {
                key == "lockupViewModel" -> parseLockupViewModel(node)
                // Matches videoRenderer, compactVideoRenderer, gridVideoRenderer and similar by
                // name; reelItemRenderer has no "video" in it, so it is listed by itself.
                key.endsWith("Renderer") && (key.contains("video", ignoreCase = true) || key == "reelItemRenderer") ->
                    parseVideoRenderer(node)
                else -> null
            }
        }
        /**
         * Duplicates take up slots under the cap before they are dropped here, so fewer than
         * [maxCount] can come back. The first occurrence of each id is kept.
         */
        return results.distinctBy { it.videoId }
    }

    /** Same extraction across several roots (e.g. a couple of continuation pages). */
    fun extractVideosFromAll(roots: List<JSONObject>, maxCount: Int = 100): List<FeedVideo> =
        roots.fold(mutableListOf<FeedVideo>()) { acc, root ->
            if (acc.size >= maxCount) return@fold acc
            // Each root gets only the remaining budget, e.g. 100 with 70 already collected leaves
            // 30. Duplicates across roots are removed after the cap, so the total can end up below
            // it.
            acc.addAll(extractVideos(root, maxCount - acc.size))
            acc
        }.distinctBy { it.videoId }

    fun extractChannels(root: JSONObject, maxCount: Int = 60): List<FeedChannel> {
        val results = mutableListOf<FeedChannel>()
        walk(root, results, maxCount) { key, node ->
            when (key) {
                "channelRenderer", "channelListItemRenderer" -> parseChannelRenderer(node)
                else -> null
            }
        }
        return results.distinctBy { it.channelId }
    }

    fun extractChannelsFromAll(roots: List<JSONObject>, maxCount: Int = 150): List<FeedChannel> =
        roots.fold(mutableListOf<FeedChannel>()) { acc, root ->
            if (acc.size >= maxCount) return@fold acc
            // Same budget split as for videos; cross-root duplicates are dropped after the cap.
            acc.addAll(extractChannels(root, maxCount - acc.size))
            acc
        }.distinctBy { it.channelId }

    /**
     * Diagnostic: walks the tree and reports which *Renderer / *ViewModel object keys appear and
     * how many times, most frequent first, limited to [limit] entries.
     */
    fun debugRendererCounts(root: JSONObject, limit: Int = 15): List<Pair<String, Int>> {
        val counts = linkedMapOf<String, Int>()
        fun visit(node: Any?) {
            if (node is JSONObject) {
                for (key in node.keys()) {
                    val child = node.opt(key)
                    // Matched objects are still descended into, so nested renderers are counted
                    // too.
                    if (child is JSONObject && (key.endsWith("Renderer") || key.endsWith("ViewModel"))) {
                        counts[key] = (counts[key] ?: 0) + 1
                    }
                    visit(child)
                }
            } else if (node is JSONArray) {
                for (i in 0 until node.length()) visit(node.opt(i))
            }
        }
        visit(root)
        // The sort is stable and the map keeps insertion order, so ties stay in first-seen order.
        return counts.entries.sortedByDescending { it.value }.take(limit).map { it.key to it.value }
    }

    /**
     * Diagnostic: finds the first object keyed [key] anywhere in the tree (depth-first), or null.
     */
    fun findFirstByKey(root: JSONObject, key: String): JSONObject? {
        var found: JSONObject? = null
        fun visit(node: Any?) {
            if (found != null) return
            when (node) {
                is JSONObject -> {
                    for (k in node.keys()) {
                        if (found != null) return
                        val v = node.opt(k)
                        // A matching key whose value is not an object does not count, and the
                        // search goes on.
                        if (k == key && v is JSONObject) {
                            found = v
                            return
                        }
                        visit(v)
                    }
                }
                is JSONArray -> for (i in 0 until node.length()) {
                    if (found != null) return
                    visit(node.opt(i))
                }
                else -> {}
            }
        }
        visit(root)
        return found
    }

    /** Best-effort: try each likely renderer key in turn and return the first one found, truncated to [maxChars]. */
    fun debugSampleDump(root: JSONObject, maxChars: Int = 8000): Pair<String, String>? {
        // The list order sets the priority: the earliest key found anywhere wins, whatever its
        // position in the tree. Each key costs a full walk.
        for (key in listOf("richItemRenderer", "videoRenderer", "compactVideoRenderer", "gridVideoRenderer", "videoWithContextRenderer", "reelItemRenderer", "channelRenderer", "shelfRenderer", "itemSectionRenderer")) {
            val found = findFirstByKey(root, key) ?: continue
            return key to found.toString().take(maxChars)
        }
        return null
    }

    /**
     * Depth-first in key order; the size check before each key and element stops the walk as soon
     * as [out] holds [maxCount] items, so it never grows past the cap.
     */
    private fun <T> walk(node: Any?, out: MutableList<T>, maxCount: Int, parse: (String, JSONObject) -> T?) {
        if (out.size >= maxCount) return
        when (node) {
            is JSONObject -> {
                for (key in node.keys()) {
                    if (out.size >= maxCount) return
                    val child = node.opt(key)
                    if (child is JSONObject && (key.endsWith("Renderer") || key.endsWith("ViewModel"))) {
                        val parsed = parse(key, child)
                        if (parsed != null) {
                            out.add(parsed)
                            // A matched renderer is not descended into, so renderers nested inside
                            // it are not collected twice. When parse returns null, the walk goes
                            // inside instead, which is how wrapper renderers are looked through.
                            continue
                        }
                    }
                    walk(child, out, maxCount, parse)
                }
            }
            is JSONArray -> {
                for (i in 0 until node.length()) {
                    if (out.size >= maxCount) return
                    walk(node.opt(i), out, maxCount, parse)
                }
            }
            else -> {}
        }
    }

    /**
     * Captures the 11-character id after `/vi/` or `/vi_webp/`, e.g.
     * `/vi/abcDEF12345/hqdefault.jpg` gives `abcDEF12345`.
     */
    private val VIDEO_ID_IN_THUMB_URL = Regex("""/vi(?:_webp)?/([a-zA-Z0-9_-]{11})/""")

    /** `lockupViewModel` — used on some surfaces in place of the *Renderer-keyed shapes. */
    private fun parseLockupViewModel(lockup: JSONObject): FeedVideo? {
        val metadata = lockup.optJSONObject("metadata")
            ?.optJSONObject("lockupMetadataViewModel") ?: return null
        val title = metadata.optJSONObject("title")?.optString("content")?.takeIf { it.isNotBlank() } ?: return null
        val thumbUrl = lockup.optJSONObject("contentImage")
            ?.optJSONObject("thumbnailViewModel")
            ?.optJSONObject("image")
            ?.optJSONArray("sources")
            ?.optJSONObject(0)
            ?.optString("url") ?: return null
        // The video id is parsed out of the thumbnail's image path (`/vi/{id}/...`).
        val videoId = VIDEO_ID_IN_THUMB_URL.find(thumbUrl)?.groupValues?.get(1) ?: return null
        // Best-effort: first part of the first metadata row, empty when absent.
        val channelTitle = metadata.optJSONObject("metadata")
            ?.optJSONObject("contentMetadataViewModel")
            ?.optJSONArray("metadataRows")
            ?.optJSONObject(0)
            ?.optJSONArray("metadataParts")
            ?.optJSONObject(0)
            ?.optJSONObject("text")
            ?.optString("content") ?: ""
        // This shape never yields a resume percentage.
        return FeedVideo(videoId = videoId, title = title, channelTitle = channelTitle)
    }

    private fun parseVideoRenderer(renderer: JSONObject): FeedVideo? {
        // optString returns "" for a missing key, so the blank check also covers an absent id.
        val videoId = renderer.optString("videoId").takeIf { it.isNotBlank() } ?: return null
        val title = renderer.optJSONObject("title")?.let { firstText(it) }
            ?: renderer.optJSONObject("headline")?.let { firstText(it) }
            ?: return null
        // A missing byline does not drop the video; the channel title becomes "".
        val channelTitle = renderer.optJSONObject("longBylineText")?.let { firstRunText(it) }
            ?: renderer.optJSONObject("shortBylineText")?.let { firstRunText(it) }
            ?: renderer.optJSONObject("ownerText")?.let { firstRunText(it) }
            ?: ""
        if (title.isBlank()) return null
        // The first overlay carrying a valid resume percentage wins.
        val resumePercent = renderer.optJSONArray("thumbnailOverlays")?.let { overlays ->
            (0 until overlays.length()).firstNotNullOfOrNull { i ->
                overlays.optJSONObject(i)
                    ?.optJSONObject("thumbnailOverlayResumePlaybackRenderer")
                    ?.optDouble("percentDurationWatched")?.takeIf { !it.isNaN() }
            }
        }
        return FeedVideo(videoId = videoId, title = title, channelTitle = channelTitle, resumePercent = resumePercent)
    }

    private fun parseChannelRenderer(renderer: JSONObject): FeedChannel? {
        val channelId = renderer.optString("channelId").takeIf { it.isNotBlank() } ?: return null
        val title = renderer.optJSONObject("title")?.let { firstText(it) } ?: return null
        if (title.isBlank()) return null
        return FeedChannel(channelId = channelId, title = title)
    }

    /** Non-blank `simpleText`, falling back to the text of the first entry in `runs`. */
    private fun firstText(obj: JSONObject): String? =
        obj.optString("simpleText").takeIf { it.isNotBlank() } ?: firstRunText(obj)

    private fun firstRunText(obj: JSONObject): String? =
        obj.optJSONArray("runs")?.optJSONObject(0)?.optString("text")?.takeIf { it.isNotBlank() }
}
