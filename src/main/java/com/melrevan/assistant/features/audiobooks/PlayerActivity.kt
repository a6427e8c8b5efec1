/*
 * Plays an audiobook's chapters one after another with ExoPlayer, driven by gamepad actions and
 * the right trigger axis. Book details come from local storage or, failing that, a background API
 * fetch; onDetailReady then fills the screen, and startChapter builds a fresh player for each
 * chapter, moving on to the next one on STATE_ENDED. Each chapter start re-arms two main-thread
 * tickers: one saves the position every 5s, the other refreshes the status line and polls call
 * state every 500ms. The background threads here only post their results back through mainHandler.
 * onDestroy stops the tickers, saves the position and releases the player.
 */
package com.melrevan.assistant.features.audiobooks

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.service.CallNotificationListenerService
import com.melrevan.assistant.core.status.StatusAnnouncer
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import java.net.URL
import kotlin.concurrent.thread

/**
 * Audiobook player. Uses the locally stored BookDetail when there is one, otherwise
 * fetches it, then plays the chapters.
 *
 * Controls:
 *  - ACTIVATE             → play / pause
 *  - R1 / R2              → seek 15s forward / back
 *  - REPEAT_ANNOUNCEMENT  → announces current chapter + position
 *  - L1                   → general status announcement
 *  - BACK                 → exit, saving position → restored next launch
 *  - right axis held      → speed: 1.5x, then 4x → 8x → 15x, one step every 5s.
 *                           Letting go snaps back to 1.0x.
 *  - a phone call         → detected via CallNotificationListenerService
 *                           → pause, resume (keeping the old position) 2s after the call ends.
 *
 * Local override: tracks downloaded via DownloadManagerLocal are played from disk
 * instead of streaming. If playback errors, the actual error is announced instead of
 * failing silently.
 */
class PlayerActivity : GamepadActivity() {

    private lateinit var coverView: ImageView
    private lateinit var titleView: TextView
    private lateinit var infoView: TextView
    private lateinit var chapterView: TextView
    private lateinit var statusView: TextView

    /**
     * Replaced on every chapter start; the previous instance is released first.
     */
    private var player: ExoPlayer? = null
    private var detail: BookDetail? = null
    /**
     * Index into detail.tracks of the chapter being played; savePosition and
     * announceCurrentPosition read it.
     */
    private var chapterIndex = 0
    /**
     * One-shot explicit start offset from the intent; startChapter consumes it on first use.
     */
    private var pendingStartMs: Long? = null
    private var pendingChapterLabel: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * False from the moment a chapter's player is built until its first STATE_READY. Seeking,
     * speed changes and saving are ignored while it is false.
     */
    private var isPrepared = false
    /**
     * Reschedules itself every 5s; startChapter removes it before posting it again, so only one
     * loop runs.
     */
    private val saveTicker: Runnable = object : Runnable {
        override fun run() {
            savePosition()
            mainHandler.postDelayed(this, 5_000)
        }
    }

    // ---- Phone call handling ----
    // An active call reported by CallNotificationListenerService pauses playback;
    // it resumes once the call is over.
    private var pausedForCall = false
    /**
     * Latches the current call so onCallDetected acts once per call even though it is called every
     * 500ms while the call lasts.
     */
    private var callSeen = false

    /**
     * Posts onto the main looper, so onCallDetected runs on the main thread whichever thread
     * invokes the listener.
     */
    private val onCallStarted: () -> Unit = { mainHandler.post { onCallDetected() } }
    private val uiTicker: Runnable = object : Runnable {
        override fun run() {
            updateStatusText()
            // Polling here covers calls that no listener callback reported, and it also detects
            // the end of a call.
            checkCallState()
            mainHandler.postDelayed(this, 500)
        }
    }

    private fun onCallDetected() {
        if (callSeen) return
        callSeen = true
        val p = player ?: return
        // Only a book that was actually playing gets pausedForCall, so a book paused by the user
        // stays paused after the call.
        if (!p.playWhenReady) return
        p.pause()
        pausedForCall = true
        savePosition()
        updateStatusText()
    }

    private fun checkCallState() {
        if (CallNotificationListenerService.isAnyCallActive()) {
            onCallDetected()
            return
        }
        // No call is active, so the latch is cleared and the next call is handled again.
        callSeen = false
        if (!pausedForCall) return
        pausedForCall = false
        // The resume waits RESUME_AFTER_CALL_DELAY_MS and checks again, so a new call or a manual
        // play during the wait cancels it.
        mainHandler.postDelayed({
            val p = player ?: return@postDelayed
            if (!CallNotificationListenerService.isAnyCallActive() && !p.playWhenReady) {
                p.play()
                Announcer.get(this).announceBrief("Звонок окончен, продолжаю книгу")
            }
        }, RESUME_AFTER_CALL_DELAY_MS)
    }

    // ---- Speed control (right axis hold) ----
    // First step is 1.5x; while held the speed ramps 1.5x → 4x → 8x → 15x,
    // stepping up every 5s. Letting go snaps instantly back to 1.0x.
    private var currentSpeed = 1.0f
    /**
     * Zero means the trigger is released; any other value is the time it was pressed.
     */
    private var rightHeldSince = 0L
    private var speedStageIndex = 0
    private val speedStages = listOf(1.5f, 4.0f, 8.0f, 15.0f)
    private val speedRampChecker: Runnable = object : Runnable {
        override fun run() {
            // Stops at the last stage: pressed at 0s gives 1.5x, then 4x at 5s, 8x at 10s and 15x
            // at 15s, after which it no longer reschedules.
            if (rightHeldSince == 0L || speedStageIndex >= speedStages.lastIndex) return
            speedStageIndex++
            val s = speedStages[speedStageIndex]
            setPlaybackSpeed(s, speedAnnouncement(s))
            mainHandler.postDelayed(this, 5_000)
        }
    }

    /**
     * 1.5 gets its own wording; other speeds use formatSpeed, so 4.0 reads as "4".
     */
    private fun speedAnnouncement(speed: Float): String =
        if (speed == 1.5f) "Ускорение, полтора раза" else "Ускорение, в ${formatSpeed(speed)} раз"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removed again in onDestroy so the service holds no reference to a finished activity.
        CallNotificationListenerService.callStartListeners.add(onCallStarted)
        buildUi()

        chapterIndex = intent.getIntExtra(EXTRA_CHAPTER_INDEX, 0)
        // -1 means absent, so 0 is still an explicit start at the beginning of the chapter.
        pendingStartMs = intent.getLongExtra(EXTRA_START_MS, -1L).takeIf { it >= 0 }
        pendingChapterLabel = intent.getStringExtra(EXTRA_CHAPTER_LABEL)
        // The intent must carry EXTRA_BOOK_ID; the !! throws if it is missing.
        loadAndPlay(intent.getStringExtra(EXTRA_BOOK_ID)!!)
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF121212.toInt())
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(32), dp(24), dp(32))
        }
        coverView = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260))
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFF263238.toInt())
        }
        titleView = TextView(this).apply {
            textSize = 22f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(24), 0, dp(4))
        }
        infoView = TextView(this).apply {
            textSize = 15f
            setTextColor(0xFF90A4AE.toInt())
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(12))
        }
        chapterView = TextView(this).apply {
            textSize = 18f
            setTextColor(0xFFB0BEC5.toInt())
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(8))
        }
        statusView = TextView(this).apply {
            textSize = 16f
            setTextColor(0xFF80CBC4.toInt())
            gravity = Gravity.CENTER
        }
        root.addView(coverView)
        root.addView(titleView)
        root.addView(infoView)
        root.addView(chapterView)
        root.addView(statusView)
        setContentView(root)
    }

    /**
     * Converts dp to pixels; for example, 24 at density 2.0 gives 48.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun loadAndPlay(bookId: String) {
        // Prefer the locally-downloaded copy, otherwise fetch from the API.
        val localDetail = DownloadManagerLocal.readLocalDetail(this, bookId)
        // A local copy is read straight away on the main thread, with no loading announcement.
        if (localDetail != null) {
            onDetailReady(localDetail)
            return
        }
        Announcer.get(this).announce("Загружаю книгу")
        thread {
            try {
                val loaded = AudiobooksApi.fetchBookDetail(bookId)
                // A player left before the detail came builds no player and posts no tickers.
                mainHandler.post { if (!isDestroyed) onDetailReady(loaded) }
            } catch (e: Exception) {
                // Falls back to the exception class name when the message is null or blank.
                val reason = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
                mainHandler.post {
                    Announcer.get(this).announce("Не удалось загрузить книгу для воспроизведения. Причина: $reason")
                }
            }
        }
    }

    private fun onDetailReady(loaded: BookDetail) {
        detail = loaded
        titleView.text = loaded.title
        infoView.text = buildInfoLine(loaded)
        loadCoverAsync(loaded.coverUrl)
        // resumeFromSaved lets the first chapter continue from a stored position when no explicit
        // offset was given.
        startChapter(chapterIndex, resumeFromSaved = true)
    }

    /**
     * Joins only the fields that are present; for example, year 2010 and a narrator with a blank
     * series give "2010 • Читает: <narrator> • <duration>". With nothing present the result is an
     * empty string.
     */
    private fun buildInfoLine(d: BookDetail): String {
        val parts = mutableListOf<String>()
        d.year?.let { parts += it.toString() }
        d.narrator.takeIf { it.isNotBlank() }?.let { parts += "Читает: $it" }
        d.series.takeIf { it.isNotBlank() }?.let { parts += "Серия: $it" }
        d.totalDurationSecondsOrNull()?.let { parts += formatDuration(it) }
        return parts.joinToString(" • ")
    }

    private fun loadCoverAsync(url: String?) {
        if (url == null) return
        thread {
            try {
                // A failed or undecodable download leaves the placeholder background in place;
                // errors are swallowed.
                val bmp = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                if (bmp != null) mainHandler.post { coverView.setImageBitmap(bmp) }
            } catch (_: Exception) {
            }
        }
    }

    private fun startChapter(index: Int, resumeFromSaved: Boolean) {
        val d = detail ?: return
        val track = d.tracks.getOrNull(index)
        // An index past the last track ends playback here; the old player is kept and is not
        // released.
        if (track == null) {
            Announcer.get(this).announce("Это была последняя глава")
            return
        }
        chapterIndex = index
        isPrepared = false
        hasStartedChapter = false
        // A new player starts at normal speed, so the speed state and any running ramp are reset
        // to match it.
        currentSpeed = 1.0f
        rightHeldSince = 0L
        mainHandler.removeCallbacks(speedRampChecker)
        // An explicit start position always wins over the saved resume position.
        val startMs: Long = when {
            pendingStartMs != null -> {
                val ms = pendingStartMs!!
                chapterView.text = pendingChapterLabel ?: track.title
                // Consume the one-shot seek info so a later auto-advance to the
                // NEXT chapter doesn't wrongly jump to this exact offset.
                pendingStartMs = null
                pendingChapterLabel = null
                ms
            }
            resumeFromSaved -> {
                chapterView.text = track.title
                // A saved position is used only if it belongs to this same chapter; otherwise the
                // chapter starts at 0.
                PlaybackPosition.get(this, d.id)?.takeIf { it.chapterIndex == index }?.positionMs?.toLong() ?: 0L
            }
            else -> {
                chapterView.text = track.title
                0L
            }
        }

        statusView.text = "Загрузка..."
        // Released before the replacement is created, so two players never play at once.
        player?.release()

        // If the track was downloaded locally, prefer the on-disk file.
        val localFile = DownloadManagerLocal.localTrackFile(this, d.id, index)
        // The on-disk file wins over the stream URL when DownloadManagerLocal has one for this
        // book and index.
        val mediaUri = localFile?.let { Uri.fromFile(it) } ?: Uri.parse(track.streamUrl)

        val newPlayer = ExoPlayer.Builder(this).build()
        // The player pauses itself when audio output becomes noisy; onPlayWhenReadyChanged below
        // reacts to that.
        newPlayer.setHandleAudioBecomingNoisy(true)
        // playWhenReady defaults to false; playback starts once the player is ready.
        newPlayer.setMediaItem(MediaItem.fromUri(mediaUri), startMs)
        val chapterTitle = track.title
        newPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        // STATE_READY also comes back after later seeks and buffering;
                        // hasStartedChapter keeps the auto-play and the title announcement to the
                        // first time, so a later READY does not override a user pause.
                        isPrepared = true
                        // Start playback and announce the chapter the first time it is ready.
                        if (!hasStartedChapter) {
                            hasStartedChapter = true
                            newPlayer.play()
                            Announcer.get(this@PlayerActivity).announceBrief(chapterTitle)
                        }
                        updateStatusText()
                    }
                    // Advances with resumeFromSaved false, so the next chapter starts at 0 unless
                    // an explicit offset is still pending.
                    Player.STATE_ENDED -> startChapter(index + 1, resumeFromSaved = false)
                    else -> updateStatusText()
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only the headphone-disconnect pause is announced; ordinary pauses come through
                // other paths.
                if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
                    savePosition()
                    Announcer.get(this@PlayerActivity).announce(
                        "Наушники отключены. Пауза. Нажмите Крестик, чтобы продолжить."
                    )
                    updateStatusText()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val msg = "Ошибка воспроизведения (${error.errorCodeName}) — возможно, не поддерживается этот файл"
                Announcer.get(this@PlayerActivity).announce(msg)
                statusView.text = msg
            }
        })
        newPlayer.prepare()
        player = newPlayer

        // Removing the runnable before posting keeps exactly one save loop and one UI loop across
        // chapter changes.
        mainHandler.removeCallbacks(saveTicker)
        mainHandler.postDelayed(saveTicker, 5_000)
        mainHandler.removeCallbacks(uiTicker)
        mainHandler.post(uiTicker)
    }

    /**
     * Reset to false in startChapter for each new chapter.
     */
    private var hasStartedChapter = false

    private fun updateStatusText() {
        val p = player ?: return
        statusView.text = if (!isPrepared) {
            "Загрузка..."
        } else {
            val playState = if (p.isPlaying) "Играет" else "Пауза"
            // The speed suffix is shown only when the speed differs from 1.0.
            val speedSuffix = if (currentSpeed == 1.0f) "" else " • x${formatSpeed(currentSpeed)}"
            "$playState$speedSuffix • ${formatTime(p.currentPosition)} / ${formatTime(p.duration)}"
        }
    }

    private fun formatSpeed(speed: Float): String =
        if (speed == speed.toInt().toFloat()) speed.toInt().toString() else speed.toString()

    private fun formatTime(ms: Long): String {
        // An unknown duration (TIME_UNSET) or a negative value shows as "0:00".
        if (ms == C.TIME_UNSET || ms < 0) return "0:00"
        val totalSec = ms / 1000
        val m = totalSec / 60
        val s = totalSec % 60
        // For example, 125000 ms gives 125 s, which is 2 minutes and 5 seconds, shown as "2:05".
        return "%d:%02d".format(m, s)
    }

    private fun togglePlayPause() {
        val p = player ?: return
        // Before the first READY the request is refused with a spoken notice rather than ignored
        // silently.
        if (!isPrepared) {
            Announcer.get(this).announceBrief("Ещё загружается")
            return
        }
        if (p.isPlaying) {
            p.pause(); Announcer.get(this).announceBrief("Пауза")
        } else {
            p.play(); Announcer.get(this).announceBrief("Воспроизведение")
        }
        updateStatusText()
    }

    private fun seekBy(deltaMs: Int) {
        val p = player ?: return
        if (!isPrepared) return
        val duration = p.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        val target = p.currentPosition + deltaMs
        // The target is clamped to the track: with a 60000 ms duration and the position at 50000,
        // +15000 lands on 60000; at 10000, -15000 lands on 0.
        p.seekTo(target.coerceIn(0L, duration.coerceAtLeast(0L)))
        Announcer.get(this).announceBrief(if (deltaMs > 0) "Вперёд" else "Назад")
        updateStatusText()
    }

    private fun setPlaybackSpeed(speed: Float, announceText: String?) {
        // Stored even when it cannot be applied, so the status line and the chapter reset logic
        // see it.
        currentSpeed = speed
        val p = player
        // The speed is pushed to the player whenever it is prepared, playing, paused or buffering,
        // so that what is announced is what plays.
        if (p != null && isPrepared) {
            try {
                p.setPlaybackSpeed(speed)
            } catch (_: Exception) {
            }
        }
        if (announceText != null) Announcer.get(this).announceBrief(announceText)
        updateStatusText()
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Handled before the base class so that holding the axis drives the speed ramp.
        if (event.source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK) {
            val rightTrigger = event.getAxisValue(MotionEvent.AXIS_Z)
            // The trigger counts as held above 0.6; events while it stays held are consumed
            // without restarting the ramp.
            if (rightTrigger > 0.6f) {
                if (rightHeldSince == 0L) {
                    rightHeldSince = System.currentTimeMillis()
                    speedStageIndex = 0
                    // 1.5x first, ~5s of it...
                    setPlaybackSpeed(speedStages[speedStageIndex], speedAnnouncement(speedStages[speedStageIndex]))
                    // ...then start ramping UP (4x → 8x → …) every 5s.
                    mainHandler.postDelayed(speedRampChecker, 5_000)
                }
                return true
            }
            // The first event below the threshold after a hold ends it; all later low events go to
            // the base class.
            if (rightHeldSince != 0L) {
                rightHeldSince = 0L
                speedStageIndex = 0
                mainHandler.removeCallbacks(speedRampChecker)
                setPlaybackSpeed(1.0f, "Обычная скорость")
                return true
            }
        }
        return super.dispatchGenericMotionEvent(event)
    }

    private fun savePosition() {
        val p = player ?: return
        val d = detail ?: return
        if (!isPrepared) return
        // The position is stored as an Int of milliseconds, together with the chapter index that
        // startChapter compares on resume.
        PlaybackPosition.save(this, d.id, chapterIndex, p.currentPosition.toInt())
    }

    private fun announceCurrentPosition() {
        val p = player ?: return
        val d = detail ?: return
        if (!isPrepared) {
            Announcer.get(this).announce("Ещё загружается")
            return
        }
        val track = d.tracks.getOrNull(chapterIndex) ?: return
        // Position is spoken in whole seconds, truncated, so 61999 ms reads as 61.
        Announcer.get(this).announce("${track.title}, ${p.currentPosition / 1000} секунд")
    }

    override fun handleGamepadAction(action: GamepadAction) {
        when (action) {
            GamepadAction.ACTIVATE -> togglePlayPause()
            GamepadAction.R1 -> seekBy(15_000)
            // R2 seeks backwards by passing a negative delta.
            GamepadAction.R2 -> seekBy(-15_000)
            GamepadAction.REPEAT_ANNOUNCEMENT -> announceCurrentPosition()
            GamepadAction.L1 -> StatusAnnouncer(this).announceStatus()
            GamepadAction.BACK -> {
                // Saved before leaving so the next launch resumes from here.
                savePosition()
                onBackPressedDispatcher.onBackPressed()
            }
            else -> {}
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves whenever the activity leaves the foreground, not only on exit.
        savePosition()
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacks(saveTicker)
        mainHandler.removeCallbacks(uiTicker)
        // Each self-rescheduling runnable must be removed, or it would keep running against a
        // finished activity.
        mainHandler.removeCallbacks(speedRampChecker)
        CallNotificationListenerService.callStartListeners.remove(onCallStarted)
        // Must run before release: once player is null, savePosition returns without saving.
        savePosition()
        player?.release()
        // A pending resume-after-call lambda finds player null and returns without doing anything.
        player = null
    }

    companion object {
        const val EXTRA_BOOK_ID = "book_id"
        const val EXTRA_CHAPTER_INDEX = "chapter_index"
        const val EXTRA_CHAPTER_LABEL = "chapter_label"
        const val EXTRA_START_MS = "start_ms"
        /** How long to wait after a call ends before resuming playback. */
        private const val RESUME_AFTER_CALL_DELAY_MS = 2_000L
    }
}
