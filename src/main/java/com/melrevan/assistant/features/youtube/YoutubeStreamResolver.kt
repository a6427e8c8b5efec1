package com.melrevan.assistant.features.youtube

import java.io.IOException
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.stream.StreamExtractor

/**
 * Достаёт прямой HTTP-URL стрима YouTube-видео через NewPipe Extractor.
 * Выбор "maxByOrNull { resolution }" — берём максимальное разрешение из доступных.
 */
object YoutubeStreamResolver {

    data class PlayableStream(
        val url: String,
        val title: String,
        val isAudioOnly: Boolean,
        /**
         * Не null только в `isAudioOnly = false` случае, когда видео
         * приходит отдельными потоками (video-only + audio).
         */
        val audioUrl: String? = null,
    )

    /**
     * Volatile so the unlocked read in ensureInitialized sees the flag set under the lock.
     */
    @Volatile private var initialized = false

    /** Последняя стадия резолва — для диагностики, если где-то упало. */
    @Volatile var lastStage: String = "not-started"
        private set

    private fun ensureInitialized() {
        if (initialized) return
        synchronized(this) {
            // Checked again under the lock so two threads that both passed the fast check don't
            // call NewPipe.init twice.
            if (!initialized) {
                NewPipe.init(SimpleDownloader())
                // Set only after init returns, so a throwing init is retried on the next call.
                initialized = true
            }
        }
    }

    /**
     * Резолвит потоки воспроизведения для YouTube-видео.
     *
     * @param videoId  идентификатор видео
     * @return поток для воспроизведения (и отдельный аудио-URL, если видео и аудио идут раздельно)
     */
    @Throws(IOException::class, ExtractionException::class)
    fun resolve(videoId: String): PlayableStream {
        lastStage = "initializing"
        ensureInitialized()

        lastStage = "creating-extractor"
        val url = "https://www.youtube.com/watch?v=$videoId"
        val extractor: StreamExtractor = ServiceList.YouTube.getStreamExtractor(url)

        lastStage = "fetching-page"
        extractor.fetchPage()

        lastStage = "reading-title"
        // A failed title read yields an empty title instead of aborting the resolve.
        val title = runCatching { extractor.name }.getOrDefault("")

        // Сначала пробуем stream с видео+аудио в одном потоке.
        lastStage = "getting-video-streams"
        // A failed read counts as no streams, so the next fallback still runs.
        val videoStreams = runCatching { extractor.videoStreams }.getOrDefault(emptyList())
        val combined = videoStreams.maxByOrNull { parseResolution(it.resolution) }
        if (combined != null) {
            lastStage = "done"
            return PlayableStream(combined.content, title, isAudioOnly = false)
        }

        // Если комбинированного нет — берём video-only и аудио отдельно.
        lastStage = "getting-video-only-streams"
        val videoOnlyStreams = runCatching { extractor.videoOnlyStreams }.getOrDefault(emptyList())
        val bestVideoOnly = videoOnlyStreams.maxByOrNull { parseResolution(it.resolution) }
        if (bestVideoOnly != null) {
            lastStage = "getting-audio-streams-for-mux"
            val audioForMux = runCatching { extractor.audioStreams }.getOrDefault(emptyList())
                .maxByOrNull { it.averageBitrate }
            if (audioForMux != null) {
                lastStage = "done"
                return PlayableStream(
                    url = bestVideoOnly.content,
                    title = title,
                    isAudioOnly = false,
                    audioUrl = audioForMux.content,
                )
            }
        }

        // Последний fallback — только audio.
        lastStage = "getting-audio-streams"
        // Reached when there is no video-only stream, or no audio to pair with one.
        val audioStreams = runCatching { extractor.audioStreams }.getOrDefault(emptyList())
        val bestAudio = audioStreams.maxByOrNull { it.averageBitrate }
        if (bestAudio != null) {
            lastStage = "done"
            return PlayableStream(bestAudio.content, title, isAudioOnly = true)
        }
        throw IOException("Нет доступных потоков для этого видео")
    }

    /**
     * Takes only the leading digits, so "720p60" gives 720 and "1080p" gives 1080. Null or a
     * non-digit start gives 0, which ranks lowest.
     */
    private fun parseResolution(resolution: String?): Int =
        resolution?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
}

// Заменяет первое вхождение API-хоста на www.youtube.com
internal fun rewriteBlockedHost(url: String): String =
    url.replaceFirst("https://youtubei.googleapis.com/", "https://www.youtube.com/")
