/*
 * Plays one video, or a run of Shorts, in a full-screen activity driven by gamepad input. onCreate
 * builds a vertical column of title, texture view and status line. It then either scrapes the
 * Shorts page for a video id or takes the id from the intent, and hands it to loadAndPlay.
 * loadAndPlay resolves the stream on a background thread and posts the outcome to the main thread,
 * where a request counter drops answers from superseded loads and a timeout reports a stalled one.
 * startPlayback builds an ExoPlayer whose listener seeks to the saved percent on first ready,
 * starts a half-second status ticker and fits the view to the video's aspect.
 */
package com.melrevan.assistant.features.youtube

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.TextureView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.features.vpn.VpnProxy
import kotlin.concurrent.thread

class VideoPlayerActivity : GamepadActivity() {
    companion object {
        const val EXTRA_VIDEO_ID = "video_id"
        const val EXTRA_VIDEO_TITLE = "video_title"
        const val EXTRA_SHORTS_MODE = "shorts_mode"
        const val EXTRA_RESUME_PERCENT = "resume_percent"
        /**
         * Group 1 captures the 11-character id after "/shorts/"; loadNextShort applies it to the
         * page's final URL, not the requested one.
         */
        private val SHORT_ID_IN_URL = Regex("/shorts/([a-zA-Z0-9_-]{11})")
        /**
         * After 25 seconds without a built player, onResolveTimeout reports the stage the resolver
         * reached.
         */
        private const val RESOLVE_TIMEOUT_MS = 25_000L
    }
    private lateinit var contentRoot: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var statusView: TextView
    private lateinit var videoView: TextureView
    /**
     * Null until startPlayback builds one and again after release; onResolveTimeout uses a
     * non-null player as proof that a stream arrived.
     */
    private var player: ExoPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set on the first STATE_READY of the current player and reset whenever the player is
     * replaced; seeking, toggling and the status text all wait for it.
     */
    private var isPrepared = false
    /**
     * Size of the video area captured after the first layout; 0 until then, and onVideoSizeChanged
     * then falls back to the view's live size.
     */
    private var boxWidth = 0
    private var boxHeight = 0

    private var isShortsMode = false
    /**
     * Incremented by every loadAndPlay and by onDestroy; a background result is applied only while
     * its captured copy still equals this value.
     */
    private var requestId = 0
    /**
     * Only the latest timeout runnable is kept here, and onDestroy removes it.
     */
    private var resolveTimeoutRunnable: Runnable? = null

    // Процент позиции, с которой продолжить воспроизведение.
    private var resumePercent: Double? = null

    /**
     * Reposts itself every 500 ms so the status line shows a running position; onDestroy stops the
     * loop.
     */
    private val uiTicker = object : Runnable {
        override fun run() {
            updateStatusText()
            mainHandler.postDelayed(this, 500L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isShortsMode = intent.getBooleanExtra(EXTRA_SHORTS_MODE, false)

        val title = intent.getStringExtra(EXTRA_VIDEO_TITLE).orEmpty()

        contentRoot = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF121212.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(32), dp(24), dp(32))
        }

        titleView = TextView(this).apply {
            text = title
            textSize = 20f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(8))
        }
        statusView = TextView(this).apply {
            textSize = 16f
            setTextColor(0xFF80CBC4.toInt())
            gravity = Gravity.CENTER
        }
        videoView = TextureView(this)

        contentRoot.addView(titleView)
        contentRoot.addView(videoView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ).apply { topMargin = dp(8); bottomMargin = dp(8) })
        contentRoot.addView(statusView)
        setContentView(contentRoot)

        // The view has no size until layout has run, so it is read in a posted runnable; reading
        // it directly here would give 0.
        videoView.post {
            boxWidth = videoView.width
            boxHeight = videoView.height
        }

        statusView.text = "Загрузка..."
        if (isShortsMode) {
            Announcer.get(this).announce("Шортсы. Загружаю...")
            loadNextShort()
        } else {
            // Outside Shorts mode the id extra is required; the !! throws if it is missing.
            val videoId = intent.getStringExtra(EXTRA_VIDEO_ID)!!
            // A missing extra yields -1.0, which takeIf turns into null, while 0.0 is kept and
            // seeks to the very start.
            val percent = intent.getDoubleExtra(EXTRA_RESUME_PERCENT, -1.0)
            resumePercent = percent.takeIf { it >= 0.0 }
            Announcer.get(this).announce("Загружаю видео: $title")
            loadAndPlay(videoId)
        }
    }

    // --- Shorts: листание следующего короткого ролика внутри плеера
    private var shortsScraper: YoutubeWebScraper? = null

    /** Загрузить следующий Shorts через скрапинг, затем играть его. */
    private fun loadNextShort() {
        // The current video is only paused here; it stays in place until a new id is found, so
        // after a scrape failure the paused video remains.
        player?.pause()
        statusView.text = "Загрузка..."
        // The scraper is created once, on the first swipe, reused for every later one and
        // destroyed in onDestroy.
        val scraper = shortsScraper ?: YoutubeWebScraper(this).also { shortsScraper = it }
        scraper.fetchInitialData("https://m.youtube.com/shorts", contentRoot.parent as android.view.ViewGroup) { result ->
            val videoId = result.finalUrl?.let { SHORT_ID_IN_URL.find(it)?.groupValues?.get(1) }
            if (videoId == null) {
                val msg = "Не удалось получить следующий шортс. URL: ${result.finalUrl ?: "нет"}."
                Announcer.get(this).announce(msg)
                statusView.text = msg
                return@fetchInitialData
            }

            // "Name - YouTube" becomes "Name"; a null page title gives an empty string.
            val pageTitle = result.pageTitle?.removeSuffix(" - YouTube")?.trim().orEmpty()
            // The old player is released only once a new id exists, and isPrepared is reset so the
            // new player's first ready state runs the start-up branch again.
            player?.release()
            player = null
            isPrepared = false
            titleView.text = pageTitle
            loadAndPlay(videoId)
        }
    }

    /**
     * Converts dp to pixels with truncation; for example 24 at density 2.75 gives 66.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun loadAndPlay(videoId: String) {
        // Каждый вызов (старт+листание) — новый запрос; ответ от старого
        // сравнивается с текущим requestId и устаревшие отбрасываются.
        val myRequestId = ++requestId
        // Страховка от зависания "Загрузка..." при сбое фоновой загрузки.
        resolveTimeoutRunnable = Runnable { onResolveTimeout(myRequestId) }
            .also { mainHandler.postDelayed(it, RESOLVE_TIMEOUT_MS) }
        // Resolution runs off the main thread, and both outcomes are posted back because views and
        // the player are touched only on the main thread.
        thread {
            try {
                val stream = YoutubeStreamResolver.resolve(videoId)
                mainHandler.post {
                    if (myRequestId == requestId) startPlayback(stream)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    if (myRequestId == requestId) onResolveFailed(e)
                }
            }
        }
    }

    /** Если за [RESOLVE_TIMEOUT_MS] поток так и не пришёл — сообщаем вместо вечной загрузки. */
    private fun onResolveTimeout(requestIdAtSchedule: Int) {
        // Skipped if a newer load has started or a player was already built; the timeout runnable
        // is not removed on success, so the player check keeps a late timeout silent.
        if (requestIdAtSchedule != requestId || player != null) return
        val message = "Не удалось загрузить видео — истекло время ожидания. Шаг: ${YoutubeStreamResolver.lastStage}."
        Announcer.get(this).announce(message)
        statusView.text = message
    }

    private fun onResolveFailed(e: Exception) {
        // A null or blank message falls back to the exception's simple class name.
        val reason = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        val message = "Не удалось получить видео. Шаг: ${YoutubeStreamResolver.lastStage}. Причина: $reason."
        Announcer.get(this).announce(message)
        statusView.text = message
    }

    /**
     * Строит источник: если у потока есть отдельная аудиодорожка — склеивает видео и звук,
     * иначе проигрывает один прогрессивный файл.
     */
    private fun buildMediaSource(stream: YoutubeStreamResolver.PlayableStream): MediaSource {
        VpnProxy.syncSystemProxyForExoPlayer()
        fun sourceFor(url: String) =
            ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory()).createMediaSource(MediaItem.fromUri(url))

        val audioUrl = stream.audioUrl
        // Without a separate audio URL, stream.url is played alone; otherwise the video and audio
        // files are merged into one timeline.
        if (audioUrl == null) return sourceFor(stream.url)

        return MergingMediaSource(sourceFor(stream.url), sourceFor(audioUrl))
    }

    private fun startPlayback(stream: YoutubeStreamResolver.PlayableStream) {
        if (stream.title.isNotBlank()) titleView.text = stream.title

        // Индикатор типа потока — чтобы сразу видеть, какой вариант сработал.
        val kind = when {
            stream.isAudioOnly -> "только звук"
            stream.audioUrl != null -> "видео+звук раздельно"
            else -> "видео (единый поток)"
        }
        // The kind is prefixed to whatever title is shown now, either the stream's title or the
        // earlier one.
        titleView.text = "[$kind] ${titleView.text}"

        val p = ExoPlayer.Builder(this).build()
        p.setVideoTextureView(videoView)
        p.setMediaSource(buildMediaSource(stream))
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        if (!isPrepared) {
                            isPrepared = true
                            // Продолжить с того момента, где остановился: сразу
                            // прыгаем в сохранённый %, иначе с начала.
                            resumePercent?.let { pct ->
                                val duration = p.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
                                if (duration > 0L) {
                                    // For example, a duration of 600000 ms at 37.5 percent gives
                                    // 225000 ms; coerceIn pins percentages above 100 to the end.
                                    val target = (duration * pct / 100.0).toLong()
                                        .coerceIn(0L, duration)
                                    p.seekTo(target)
                                }
                            }
                            resumePercent = null
                            p.play()
                            if (!isShortsMode) {
                                Announcer.get(this@VideoPlayerActivity).announceBrief("Воспроизведение")
                            }
                            // Removing before posting leaves a single ticker loop when a
                            // replacement player becomes ready.
                            mainHandler.removeCallbacks(uiTicker)
                            mainHandler.post(uiTicker)
                        }
                        updateStatusText()
                    }
                    Player.STATE_ENDED -> {
                        Announcer.get(this@VideoPlayerActivity).announce("Видео закончилось")
                        updateStatusText()
                    }
                    else -> updateStatusText()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val message = "Ошибка воспроизведения видео (${error.errorCodeName})"
                Announcer.get(this@VideoPlayerActivity).announce(message)
                statusView.text = message
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                val width = videoSize.width
                val height = videoSize.height
                if (width <= 0 || height <= 0) return
                // Prefers the size captured after the first layout, then the live view size; if
                // both are 0, no resize happens.
                val boxW = boxWidth.takeIf { it > 0 } ?: videoView.width.takeIf { it > 0 } ?: return
                val boxH = boxHeight.takeIf { it > 0 } ?: videoView.height.takeIf { it > 0 } ?: return
                // The display aspect includes the pixel ratio; 1920x1080 with ratio 1 gives about
                // 1.777.
                val videoAspect = (width * videoSize.pixelWidthHeightRatio) / height
                var newW = boxW
                // Fit to the width first: in a 1000x500 box, aspect 1.777 gives 1000x562, which is
                // too tall, so the height becomes 500 and the width 888.
                var newH = (newW / videoAspect).toInt()
                if (newH > boxH) {
                    newH = boxH
                    newW = (newH * videoAspect).toInt()
                }
                val lp = videoView.layoutParams as LinearLayout.LayoutParams
                // coerceAtLeast(1) keeps both sides positive if truncation produces 0.
                lp.width = newW.coerceAtLeast(1)
                lp.height = newH.coerceAtLeast(1)
                // A zero weight lets the explicit width and height take effect instead of filling
                // the remaining space.
                lp.weight = 0f
                videoView.layoutParams = lp
            }
        })
        p.prepare()
        player = p
    }

    private fun updateStatusText() {
        val p = player ?: return
        // Before the first ready state only the loading text shows, and after it the state plus
        // position and duration.
        val text = if (!isPrepared) {
            "Загрузка..."
        } else {
            val state = if (p.isPlaying) "Играет" else "Пауза"
            "$state • ${formatTime(p.currentPosition)} / ${formatTime(p.duration)}"
        }
        statusView.text = text
    }

    private fun formatTime(ms: Long): String {
        // TIME_UNSET and negatives show as 0:00; 754321 ms gives 754 s, shown as "12:34". Minutes
        // are not split into hours, so two hours shows "120:00".
        if (ms == C.TIME_UNSET || ms < 0) return "0:00"
        val s = ms / 1000
        val m = s / 60
        val rs = s % 60
        return String.format("%d:%02d", m, rs)
    }

    private fun togglePlayPause() {
        val p = player ?: return
        if (!isPrepared) {
            Announcer.get(this).announceBrief("Ещё загружается")
            return
        }
        if (p.isPlaying) {
            p.pause()
            Announcer.get(this).announceBrief("Пауза")
        } else {
            p.play()
            Announcer.get(this).announceBrief("Воспроизведение")
        }
        updateStatusText()
    }

    private fun seekBy(deltaMs: Int) {
        val p = player ?: return
        if (!isPrepared) return
        val duration = p.duration
        val maxPos = if (duration == C.TIME_UNSET) 0L else duration
        // At 5000 ms a -10000 jump clamps to 0; at 95000 of 100000 ms a +10000 jump clamps to
        // 100000.
        val target = (p.currentPosition + deltaMs).coerceIn(0L, maxPos.coerceAtLeast(0L))
        p.seekTo(target)
        Announcer.get(this).announceBrief(if (deltaMs > 0) "Вперёд" else "Назад")
        updateStatusText()
    }

    override fun handleGamepadAction(action: GamepadAction) {
        when (action) {
            GamepadAction.ACTIVATE -> togglePlayPause()
            // R1 jumps forward 10 seconds and R2 back 10 seconds, both only once the player is
            // ready.
            GamepadAction.R1 -> seekBy(10_000)
            GamepadAction.R2 -> seekBy(-10_000)
            // В Shorts вверх/вниз переключают на следующий ролик.
            GamepadAction.NAVIGATE_UP, GamepadAction.NAVIGATE_DOWN -> {
                if (isShortsMode) loadNextShort()
            }
            // Routed through the back dispatcher so any registered back callbacks run as for a
            // normal back press.
            GamepadAction.BACK -> onBackPressedDispatcher.onBackPressed()
            else -> {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacks(uiTicker)
        resolveTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        // Every in-flight thread's posted result now fails its id check, so nothing touches the
        // released player or views.
        requestId++ // инвалидировать фоновую загрузку — её ответ больше не применится
        player?.release()
        player = null
        shortsScraper?.destroy()
    }
}
