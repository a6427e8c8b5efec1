/*
 * Shows one Telegram chat as a gamepad-driven tile list with spoken feedback, running most chat
 * operations as JavaScript inside the Telegram page that TelegramSession attaches under the grid.
 * onCreate builds the layout and starts loadMessages; the script's result becomes the oldest-first
 * messages list, and buildTiles turns it into one tile per message plus the newest message's bot
 * buttons. Dictation and hold-to-record voice messages each park their result in a pending field.
 * While either is pending, handleGamepadAction maps ACTIVATE to send and BACK to cancel, and any
 * other action drops it. Voice and audio play in a single Audio element on the page's window,
 * which the pause, seek, rate and stop helpers reach by script while isPlayingVoice and isPaused
 * mirror its state locally. Delayed work goes through mainHandler, and onDestroy clears it along
 * with any recorder, preview player and pending file.
 */
package com.melrevan.assistant.features.telegram

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.service.AudioRouteRelease
import com.melrevan.assistant.core.service.GlobalHotkeyAccessibilityService
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ChatActivity : GamepadActivity() {
    /**
     * The base GamepadActivity drives focus and navigation on this grid, so it must be the same
     * instance that onCreate builds and fills.
     */
    override fun getTileGrid(): TileGridView = grid

    internal lateinit var peerId: String
    private lateinit var chatTitle: String

    private lateinit var grid: TileGridView
    private lateinit var root: FrameLayout
    /**
     * Internal so code outside this class in the module can write into it; stopPlayback clears it
     * when playback ends.
     */
    internal lateinit var statusView: TextView
    /**
     * Main-looper handler that carries every delayed step here: beep-timed launches, call-button
     * retries, delayed reloads and the status ticker. onDestroy removes all of its callbacks at
     * once.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** While a voice message plays, shows its position in [statusView]; see [VoiceStatusTicker]. */
    private val voiceStatusTicker = VoiceStatusTicker(this)

    /**
     * Message objects built by the page script in loadMessages, kept oldest first. Tile index and
     * message index match for every message because button tiles are only appended after the last
     * one.
     */
    private var messages: List<JSONObject> = emptyList()

    /**
     * Set only when playVoiceMessage's script reports success and cleared by stopPlayback. Key
     * handling, gamepad mapping and the control helpers all check it before touching the page's
     * audio.
     */
    internal var isPlayingVoice: Boolean = false
    /**
     * Local mirror of the page audio's paused state, flipped by togglePausePlayback without
     * reading the element back.
     */
    internal var isPaused: Boolean = false
    /**
     * True means the normal route. applyAudioRoute switches to the earpiece only when this is
     * false.
     */
    private var isSpeakerOn: Boolean = true

    /** Whether the tile grid is hidden to expose the Telegram page underneath it. */
    private var webUiRevealed: Boolean = false

    private lateinit var pauseButton: Button
    private lateinit var playbackRow: LinearLayout

    /**
     * Elapsed-realtime of the last single NAVIGATE_DOWN press, or 0 after a double press has been
     * consumed.
     */
    private var lastNavigateDownElapsed: Long = 0

    /** Set once onResume has asked for the microphone, so the resume its dialog causes asks no more. */
    private var askedForMicrophone = false

    /**
     * Launches the system speech recognizer; the recognized text waits in
     * [pendingDictationText] until the user sends or cancels it.
     */
    private val dictateSpeech = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val spoken = if (result.resultCode == Activity.RESULT_OK) {
            // Only the first entry of the recognizer's result list is used. A cancelled or empty
            // result falls through to the retry announcement.
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        } else null
        if (spoken.isNullOrBlank()) {
            Announcer.get(this).announce("Не удалось распознать речь. Попробуйте ещё раз.")
        } else {
            onDictationRecognized(spoken)
        }
    }

    /**
     * Non-null means the screen is in confirm mode. The grid shows send/cancel tiles, and
     * handleGamepadAction intercepts ACTIVATE and BACK for it.
     */
    private var pendingDictationText: String? = null

    /** Hold-to-record voice message state: the recorder while held, then the file awaiting preview, send or cancel. */
    private var isRecordingVoiceHeld: Boolean = false
    /**
     * Set only after prepare() and start() succeed in beginRecording, so a failed start leaves it
     * null.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null
    /**
     * Elapsed-realtime at start(); stopRecordingVoiceAndSend subtracts it to get the announced
     * duration.
     */
    private var recordingStartedAtMs: Long = 0
    /**
     * A recorded file awaiting preview, send or cancel. Every path that replaces or abandons it
     * deletes the file first.
     */
    private var pendingVoiceFile: File? = null
    private var pendingVoiceDurationSeconds: Int = 0
    /**
     * At most one preview player exists, because each new preview first releases the previous one
     * through stopPreviewPlayback.
     */
    private var previewPlayer: MediaPlayer? = null

    // Index into PLAYBACK_RATES; R1/R2 step it up and down.
    private var playbackRateIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing title falls back to a generic label, but a missing peer id throws here.
        peerId = intent.getStringExtra(EXTRA_PEER_ID)!!
        chatTitle = intent.getStringExtra(EXTRA_TITLE) ?: "Чат"

        grid = TileGridView(this).apply {
            setBackgroundColor(0xFF121212.toInt())
        }

        // Holds the grid; TelegramSession.attachTo later places the Telegram page in this same
        // frame, so hiding the grid exposes it.
        root = FrameLayout(this).apply { addView(grid) }

        // Status line between the grid and the controls. The playback status ticker writes into it
        // and stopPlayback empties it.
        statusView = TextView(this).apply {
            textSize = 14f
            setTextColor(0xFF80CBC4.toInt())
            setBackgroundColor(0xFF121212.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(8))
        }

        val dictateBtn = Button(this).apply {
            text = "Надиктовать"
            setOnClickListener { startDictating() }
        }

        val voiceBtn = Button(this).apply {
            text = "Голосовое (удерживать)"
            // Every touch event is consumed by returning true, so the button's press and release
            // map directly to start and stop of recording, and no click event fires.
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> startRecordingVoice()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopRecordingVoiceAndSend()
                }
                true
            }
        }

        val infoBtn = Button(this).apply {
            text = "Инфо о сообщении"
            setOnClickListener {
                val idx = grid.currentFocusedIndex()
                if (idx != null && messages.isNotEmpty()) {
                    announceMessageInfo(idx)
                } else {
                    Announcer.get(this@ChatActivity).announce("Сначала выберите сообщение")
                }
            }
        }

        val speakerBtn = Button(this).apply {
            text = "Динамик/наушник"
            setOnClickListener { toggleSpeaker() }
        }

        // Four buttons with zero width and weight 1 share the row equally.
        val composeRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(dictateBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(voiceBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(infoBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(speakerBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

        pauseButton = Button(this).apply {
            setOnClickListener { togglePausePlayback() }
        }
        val seekBackBtn = Button(this).apply {
            text = "⏪ 10 сек"
            setOnClickListener { seekBy(-10) }
        }
        val seekFwdBtn = Button(this).apply {
            text = "⏩ 10 сек"
            setOnClickListener { seekBy(10) }
        }
        val stopBtn = Button(this).apply {
            text = "Стоп"
            setOnClickListener { stopPlayback() }
        }
        // Hidden until playback starts; updatePlaybackControlsVisibility shows it while
        // isPlayingVoice is true.
        playbackRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
            addView(seekBackBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(pauseButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(seekFwdBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(stopBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Gives pauseButton its first label, since the button is created with no text.
        updatePauseButtonLabel()

        val webTestBtn = Button(this).apply {
            text = "Тест: показать интерфейс Телеграм (для звонков)"
            setOnClickListener { toggleWebUiTest() }
        }

        // The frame with the grid and page gets height 0 with weight 1, so it takes whatever
        // height the status line and the three control rows leave.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(root, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(
                statusView,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            )
            addView(
                playbackRow,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            )
            addView(
                composeRow,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            )
            addView(
                webTestBtn,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            )
        }
        setContentView(content)

        Announcer.get(this).announce("Загрузка: $chatTitle")
        // A placeholder tile until onMessagesLoaded or onLoadFailed replaces the items; the corner
        // tile for calling stays in place across reloads.
        grid.setItems(listOf(TileItem("loading", "Загрузка...", {})))
        grid.setCornerItem(TileItem("call", "Позвонить", { callContact() }))

        // The page is attached before the first load, since loadMessages runs its script through
        // TelegramSession.
        TelegramSession.attachTo(this, root)
        loadMessages(reset = true)
    }

    override fun onResume() {
        super.onResume()
        // The prompt is shown once per visit while the microphone permission is missing.
        if (!hasRecordAudioPermission() && !askedForMicrophone) {
            askedForMicrophone = true
            // askedForMicrophone is never reset in this class, so a refusal is not asked again on
            // later resumes; startDictating and startRecordingVoice still ask on demand.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
        }
    }

    private fun hasRecordAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Converts density-independent pixels to pixels, truncating; at density 2.0, dp(8) is 16.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Hides or shows this screen's tile grid, exposing the Telegram page attached to [root] so a
     * call can be placed from it by touch.
     */
    private fun toggleWebUiTest() {
        // Only the grid's visibility changes; the page in root stays attached either way.
        webUiRevealed = !webUiRevealed
        grid.visibility = if (webUiRevealed) View.GONE else View.VISIBLE
        if (webUiRevealed) {
            Announcer.get(this).announce(
                "Показан настоящий интерфейс Телеграма. Найдите контакт и нажмите на значок звонка " +
                        "обычным касанием. Нажмите эту кнопку ещё раз, чтобы вернуться."
            )
        } else {
            Announcer.get(this).announce("Обычный интерфейс восстановлен")
            // Restores a focus target after the grid was hidden.
            grid.focusFirstIfNone()
        }
    }

    /**
     * X and Y are intercepted here at the raw key level, ahead of the normal dispatch that
     * GamepadActivity builds on, so these two buttons never reach handleGamepadAction.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_BUTTON_X -> {
                // Hold to record a voice message; while a voice message plays the key is left to
                // normal dispatch.
                if (isPlayingVoice) return super.dispatchKeyEvent(event)
                when (event.action) {
                    // repeatCount 0 ignores the auto-repeat downs a held key generates, so holding
                    // X starts one recording; the single up stops it.
                    KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) startRecordingVoice()
                    KeyEvent.ACTION_UP -> stopRecordingVoiceAndSend()
                }
                return true
            }
            KeyEvent.KEYCODE_BUTTON_Y -> {
                // Y is consumed on both down and up, but only the first down starts dictation.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) startDictating()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // -- Dictation (STT) --

    private fun startDictating() {
        if (!hasRecordAudioPermission()) {
            Announcer.get(this).announce(
                "Нет разрешения на микрофон. Разрешите доступ в системном диалоге и повторите."
            )
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            return
        }
        // Free-form model with Russian as the requested language; resolveActivity below checks
        // that some app can handle the intent before it is launched.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        }
        if (intent.resolveActivity(packageManager) == null) {
            Announcer.get(this).announce("На этом устройстве нет приложения для распознавания речи.")
            return
        }
        // Stop speech and beep before the recognizer opens, so the user knows when it listens.
        Announcer.get(this).stop()
        playBeep()
        // The recognizer is launched only after BEEP_TOTAL_MS (300 ms), which covers the 150 ms
        // tone, so the beep is not picked up as speech.
        mainHandler.postDelayed({ dictateSpeech.launch(intent) }, BEEP_TOTAL_MS)
    }

    // -- Accessibility-first helpers --

    /** A short beep, finished before [BEEP_TOTAL_MS] elapses. */
    private fun playBeep() {
        // Volume 80 on ToneGenerator's 0 to 100 scale, on the music stream.
        val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        // The generator is released after BEEP_TOTAL_MS, that is 150 ms after the tone ends.
        mainHandler.postDelayed({ toneGen.release() }, BEEP_TOTAL_MS)
    }

    /**
     * Replaces the message tiles with two confirm tiles. handleGamepadAction answers ACTIVATE and
     * BACK from pendingDictationText itself, whichever of the two tiles has focus.
     */
    private fun onDictationRecognized(text: String) {
        pendingDictationText = text
        Announcer.get(this).announce(
            "Вы сказали: $text. Отправить? Крестик — отправить, кружок — отменить."
        )
        grid.setItems(
            listOf(
                TileItem("dictation_send", "Отправить: «$text»", { sendPendingDictation() }),
                TileItem("dictation_cancel", "Отменить", { cancelPendingDictation() })
            )
        )
    }

    /**
     * The text is taken and cleared before sending, so a second ACTIVATE while the send runs
     * returns at the null check. On failure the message tiles come back and the text is not kept.
     */
    private fun sendPendingDictation() {
        val text = pendingDictationText ?: return
        pendingDictationText = null
        Announcer.get(this).announceBrief("Отправка")
        TelegramSession.sendTextMessage(peerId, text) { envelope ->
            if (envelope != null && envelope.optBoolean("ok")) {
                Announcer.get(this).announceBrief("Сообщение отправлено")
                // A reset reload replaces the list and re-focuses the first unread incoming
                // message, or the newest one.
                loadMessages(reset = true)
            } else {
                Announcer.get(this).announce("Не удалось отправить сообщение")
                grid.setItems(buildTiles())
            }
        }
    }

    private fun cancelPendingDictation() {
        pendingDictationText = null
        Announcer.get(this).announce("Сообщение отменено")
        grid.setItems(buildTiles())
    }

    /** Drops any pending dictation or voice message without announcing it. */
    private fun clearPendingSilently() {
        pendingDictationText = null
        stopPreviewPlayback()
        pendingVoiceFile?.delete()
        pendingVoiceFile = null
        grid.setItems(buildTiles())
    }

    // -- Voice message record / preview / send --

    private fun startRecordingVoice() {
        // Guards against a second press down, from either the touch button or the X key, while a
        // hold is already in progress.
        if (isRecordingVoiceHeld) return
        if (!hasRecordAudioPermission()) {
            Announcer.get(this).announce(
                "Нет разрешения на микрофон. Разрешите доступ в системном диалоге и повторите."
            )
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // OGG/Opus recording needs Android 10.
            Announcer.get(this).announce("Запись голосовых сообщений требует Android 10 или новее.")
            return
        }
        // Drop any earlier recording that was not sent.
        stopPreviewPlayback()
        pendingVoiceFile?.delete()
        pendingVoiceFile = null
        // Set before the announcement finishes. If the user releases early,
        // stopRecordingVoiceAndSend clears it and the checks in both delayed steps below skip
        // beginRecording.
        isRecordingVoiceHeld = true
        // Start recording only after the announcement and the beep, so neither ends up in the
        // recording.
        Announcer.get(this).announceBrief("Запись голосового") {
            if (!isRecordingVoiceHeld) return@announceBrief
            playBeep()
            mainHandler.postDelayed({
                if (isRecordingVoiceHeld) beginRecording()
            }, BEEP_TOTAL_MS)
        }
    }

    private fun beginRecording() {
        // A new cache file per recording, named by wall-clock milliseconds; onDestroy, cancel and
        // failed stops delete it.
        val file = File(cacheDir, "voice_${System.currentTimeMillis()}.ogg")
        val recorder = newMediaRecorder()
        recorder.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.OGG)
            setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
            // 48 kHz sampling at 32 kbit/s for the Opus encoder in an OGG container.
            setAudioSamplingRate(48_000)
            setAudioEncodingBitRate(32_000)
            setOutputFile(file.absolutePath)
        }
        // Fields are assigned only after start() succeeds. After a failure,
        // stopRecordingVoiceAndSend finds mediaRecorder null and returns quietly once the key is
        // released.
        try {
            recorder.prepare()
            recorder.start()
            recordingStartedAtMs = SystemClock.elapsedRealtime()
            mediaRecorder = recorder
            recordingFile = file
        } catch (e: Exception) {
            // The flag is cleared here so the pending release does not try to stop a recorder that
            // never started.
            isRecordingVoiceHeld = false
            recorder.release()
            file.delete()
            Announcer.get(this).announce("Не удалось начать запись: ${e.message}")
        }
    }

    /**
     * The Context-taking constructor exists from API 31; older versions use the no-argument one.
     */
    private fun newMediaRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()

    /**
     * Nothing is sent here; a good recording becomes pendingVoiceFile and the grid offers preview,
     * send and cancel tiles.
     */
    private fun stopRecordingVoiceAndSend() {
        if (!isRecordingVoiceHeld) return
        isRecordingVoiceHeld = false

        // The recorder and file are taken into locals and the fields cleared before stop(), so
        // onDestroy can no longer reach this recorder.
        val recorder = mediaRecorder
        val file = recordingFile
        mediaRecorder = null
        recordingFile = null

        // Reached when the key is released before beginRecording ran, or after it failed; the hold
        // simply ends.
        if (recorder == null || file == null) return

        var stoppedCleanly = false
        var stopException: Exception? = null
        try {
            recorder.stop()
            stoppedCleanly = true
        } catch (e: RuntimeException) {
            // MediaRecorder.stop() throws if called immediately after start() with no actual data.
            stopException = e
        } finally {
            // The native recorder is released whatever happened above.
            recorder.release()
        }

        // Measured from start() to this release, so it includes the time stop() itself takes.
        val durationMs = SystemClock.elapsedRealtime() - recordingStartedAtMs
        // A missing file yields -1, which is below MIN_VOICE_FILE_BYTES and so is treated as a
        // failed recording.
        val fileSizeBytes = if (file.exists()) file.length() else -1L

        // A failed stop() or a nearly empty file is refused before it can be previewed or sent,
        // and the details are shown on screen.
        if (!stoppedCleanly || fileSizeBytes < MIN_VOICE_FILE_BYTES) {
            file.delete()
            showRecordingDiagnostic(
                prefix = "Слишком коротко или ошибка записи. Попробуйте ещё раз, дольше удерживая кнопку",
                envelope = JSONObject().apply {
                    put("stoppedCleanly", stoppedCleanly)
                    put("stopExceptionMessage", stopException?.message ?: JSONObject.NULL)
                    put("fileSizeBytes", fileSizeBytes)
                    put("minRequiredBytes", MIN_VOICE_FILE_BYTES)
                }
            )
        } else {
            pendingVoiceFile = file
            // Rounds to the nearest second, with a minimum of 1: 1499 ms gives 1 s, 1500 ms gives
            // 2 s, and 200 ms gives 0, raised to 1.
            pendingVoiceDurationSeconds = ((durationMs + 500) / 1000).toInt().coerceAtLeast(1)
            Announcer.get(this).announce(
                "Голосовое записано, ${formatDuration(pendingVoiceDurationSeconds)}. " +
                        "R1 — прослушать, Крестик — отправить, кружок — отменить."
            )
            grid.setItems(
                listOf(
                    TileItem("voice_preview", "Прослушать запись", { previewPendingVoice() }),
                    TileItem("voice_send", "Отправить голосовое", { sendPendingVoice() }),
                    TileItem("voice_cancel", "Отменить", { cancelPendingVoice() })
                )
            )
        }
    }

    /**
     * Plays the local file on the device through MediaPlayer, not through the page's Audio
     * element.
     */
    private fun previewPendingVoice() {
        val file = pendingVoiceFile ?: return
        stopPreviewPlayback()
        Announcer.get(this).announceBrief("Прослушивание")
        val player = MediaPlayer()
        try {
            previewPlayer = player.apply {
                setDataSource(file.absolutePath)
                // On completion the player releases itself and clears previewPlayer, so a finished
                // preview holds no native resources.
                setOnCompletionListener { stopPreviewPlayback() }
                // prepare() is synchronous, so a corrupt file fails here inside the try.
                prepare()
                start()
            }
        } catch (e: Exception) {
            // A recording that cannot be read or prepared still releases its player.
            player.release()
            Announcer.get(this).announce("Не удалось воспроизвести запись")
        }
    }

    /**
     * Does nothing when no preview is playing.
     */
    private fun stopPreviewPlayback() {
        previewPlayer?.release()
        previewPlayer = null
    }

    private fun sendPendingVoice() {
        val file = pendingVoiceFile ?: return
        // Copied before the field is reused by a later recording, since the task runs on another
        // thread.
        val durationSeconds = pendingVoiceDurationSeconds
        // Cleared before the upload starts, so the background thread owns the file and deletes it
        // once it is read, whatever the result. A failed send cannot be retried from the same
        // recording.
        pendingVoiceFile = null
        stopPreviewPlayback()
        Announcer.get(this).announceBrief("Отправка")
        // The file is read and encoded on its own thread; the upload and its result run on the
        // UI thread.
        thread(block = SendPendingVoiceTask(file, this, durationSeconds))
    }

    /**
     * The file is deleted before the field is cleared, so a cancelled recording leaves nothing in
     * the cache.
     */
    private fun cancelPendingVoice() {
        stopPreviewPlayback()
        pendingVoiceFile?.delete()
        pendingVoiceFile = null
        Announcer.get(this).announce("Голосовое сообщение отменено")
        grid.setItems(buildTiles())
    }

    /**
     * Announces a short failure message and shows the full envelope as the single tile, which
     * reloads the chat when activated.
     */
    internal fun showRecordingDiagnostic(prefix: String, envelope: JSONObject?) {
        val envelopeText = envelope?.toString()?.take(500)
            ?: "нет ответа от страницы (таймаут)"
        val text = "$prefix. $envelopeText"
        Announcer.get(this).announce("$prefix. Подробности на экране.")
        grid.setItems(listOf(TileItem("record-error", "$text (долгое нажатие — скопировать)", { loadMessages(reset = true) })))
        grid.focusFirstIfNone()
    }

    private fun callContact() {
        if (!hasInternetConnection()) {
            Announcer.get(this).announce("Нет подключения к интернету. Звонок невозможен.")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://openmessage?user_id=$peerId")).apply {
            setPackage("org.telegram.messenger")
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Announcer.get(this).announce("Не удалось открыть Телеграм")
            return
        }
        Announcer.get(this).announce("Открываю Телеграм. Жду подключения к интернету...")
        // The first button check runs 3500 ms plus 700 ms after the app opens, at 4200 ms. With 12
        // attempts, the last check is at 3500 + 12 × 700 = 11900 ms, after which the failure is
        // announced.
        mainHandler.postDelayed({ attemptCallButtonClick(CALL_BUTTON_CLICK_ATTEMPTS) }, CALL_INITIAL_CONNECT_DELAY_MS)
    }

    /**
     * Reports only whether the active network declares internet capability; returns false when
     * there is no active network or its capabilities are unavailable.
     */
    private fun hasInternetConnection(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Each call waits CALL_BUTTON_RETRY_DELAY_MS before asking the accessibility service to press
     * the button, and on a false result schedules itself with one attempt fewer.
     */
    private fun attemptCallButtonClick(attemptsLeft: Int) {
        if (attemptsLeft <= 0) {
            Announcer.get(this).announce("Не удалось найти кнопку звонка. Попробуйте позвонить вручную в Телеграме.")
            return
        }
        mainHandler.postDelayed({
            if (GlobalHotkeyAccessibilityService.requestCallButtonClick()) {
                Announcer.get(this).announceBrief("Звоню")
            } else {
                attemptCallButtonClick(attemptsLeft - 1)
            }
        }, CALL_BUTTON_RETRY_DELAY_MS)
    }

    // -- Message loading --

    private var isLoadingMessages: Boolean = false
    /**
     * The page's inbox read pointer from the last reset load; messages from others with a higher
     * id count as unread when choosing the initial focus.
     */
    private var readMaxId: Int = 0

    /**
     * Only one load runs at a time: a call made while another is running is dropped, not queued,
     * and onMessagesLoaded clears the flag. The tile for reset = false asks for the page of
     * history before the oldest loaded message.
     */
    internal fun loadMessages(reset: Boolean) {
        if (isLoadingMessages) return
        isLoadingMessages = true

        // The page's history call takes offsetId as the starting point; 0 means from the newest.
        // Otherwise it is the first, that is the oldest, loaded message's id.
        val offsetId = if (reset) 0 else (messages.firstOrNull()?.optInt("id") ?: 0)
        // The script reads the read pointer, fetches up to 30 history ids before offsetId, and
        // turns each message into a flat object with exactly the fields buildTiles, describeCall,
        // describeAudioTrack and buildButtonTile read. It marks the chat read up to the newest
        // fetched id and returns the list with readMaxId; Kotlin's peerId and offsetId are spliced
        // into the text.
        val js = """
            (async function(){
                var managers = window.rootScope.managers;
                var peerId = $peerId;
                var readMaxId = await managers.appMessagesManager.getInboxReadMaxId(peerId);
                var result = await managers.appMessagesManager.getHistory({ peerId: peerId, limit: 30, offsetId: $offsetId });
                var ids = result.history || [];
                var out = await Promise.all(ids.map(async function(id){
                    var msg = await managers.appMessagesManager.getMessageByPeer(peerId, id);
                    if (!msg) return null;
                    var fromPeerId = msg.from_id ? await managers.appPeersManager.getPeerId(msg.from_id) : peerId;
                    var senderName;
                    if (fromPeerId === window.rootScope.myId) {
                        senderName = 'Я';
                    } else {
                        var peer = await managers.appPeersManager.getPeer(fromPeerId);
                        senderName = (peer && (peer.title || ((peer.first_name || '') + ' ' + (peer.last_name || '')).trim() || peer.username)) || String(fromPeerId);
                    }
                    // documentAttributeAudio covers both a voice note (pFlags.voice true) and a
                    // real music track a bot sends back (pFlags.voice false/absent, title/
                    // performer set instead) — both play back the exact same way (see
                    // playVoiceMessage), the only difference is what the tile says.
                    var isVoice = false, voiceDuration = 0, isAudio = false, audioTitle = '', audioPerformer = '';
                    if (msg.media && msg.media.document && msg.media.document.attributes) {
                        var attrs = msg.media.document.attributes;
                        for (var i = 0; i < attrs.length; i++) {
                            if (attrs[i]._ === 'documentAttributeAudio') {
                                if (attrs[i].pFlags && attrs[i].pFlags.voice) {
                                    isVoice = true;
                                    voiceDuration = attrs[i].duration || 0;
                                } else {
                                    isAudio = true;
                                    voiceDuration = attrs[i].duration || 0;
                                    audioTitle = attrs[i].title || '';
                                    audioPerformer = attrs[i].performer || '';
                                }
                            }
                        }
                    }
                    // A bot's inline keyboard ("reply_markup") is how it's actually driven —
                    // confirmed against tweb's real source (src/components/wrappers/
                    // keyboardButton.ts): a plain button just sends its own label as text, a
                    // "callback" button calls messages.getBotCallbackAnswer with its raw data
                    // bytes, a "url" button just opens a link. Flattened here into one list per
                    // message (any row/column layout reads fine as a straight sequence for a
                    // screen-reader-style UI). A callback button's underlying `data` is NEVER
                    // read or transported at all, by design — see
                    // TelegramSession.clickCallbackButton's own
                    // doc for the full story: calling the real API directly with that data
                    // (however it's obtained) was confirmed live, repeatedly, to always fail
                    // with a genuine server-side 400 DATA_INVALID, while a real DOM click on the
                    // page's own rendered button succeeds every time. Only the button's visible
                    // `text` is kept — the click handler finds and clicks the matching real DOM
                    // element by that text instead of replicating the API call itself.
                    var buttons = [];
                    if (msg.reply_markup && msg.reply_markup.rows) {
                        msg.reply_markup.rows.forEach(function(row, rowIndex) {
                            (row.buttons || []).forEach(function(btn, colIndex) {
                                if (btn._ === 'keyboardButtonCallback') {
                                    buttons.push({ text: btn.text, kind: 'callback' });
                                } else if (btn._ === 'keyboardButtonUrl' && btn.url) {
                                    buttons.push({ text: btn.text, kind: 'url', value: btn.url });
                                } else if (btn.text) {
                                    buttons.push({ text: btn.text, kind: 'text', value: btn.text });
                                }
                            });
                        });
                    }
                    // A call is a service message (messageActionPhoneCall, confirmed against
                    // the real MTProto schema), not text or media — msg.message is always
                    // empty for these, which is why calls used to show up as "[без текста]".
                    var isCall = false, callReason = '', callDuration = 0;
                    if (msg.action && msg.action._ === 'messageActionPhoneCall') {
                        isCall = true;
                        callReason = (msg.action.reason && msg.action.reason._) || '';
                        callDuration = msg.action.duration || 0;
                    }
                    return {
                        id: id, sender: senderName, text: msg.message || '',
                        isVoice: isVoice, voiceDuration: voiceDuration,
                        isAudio: isAudio, audioTitle: audioTitle, audioPerformer: audioPerformer,
                        isCall: isCall, callReason: callReason, callDuration: callDuration,
                        buttons: buttons
                    };
                }));
                var filtered = out.filter(function(m){ return m; });
                // Mark read up to the newest message we just fetched — the real Telegram Web
                // UI does this itself via viewport-visibility tracking as messages render, but
                // we never render an actual message list (only speak it via TTS), so that
                // never fires and the unread count/badge stayed stuck forever (reported live).
                // Safe to call unconditionally, including on older-history pagination: a maxId
                // at or behind the already-read pointer is a harmless no-op on Telegram's side.
                if (filtered.length > 0) {
                    var newestId = filtered.reduce(function(max, m){ return m.id > max ? m.id : max; }, 0);
                    try {
                        await managers.appMessagesManager.readHistory({ peerId: peerId, maxId: newestId });
                    } catch (e) {
                        // Non-fatal — messages already loaded and readable either way.
                    }
                }
                return { messages: filtered, readMaxId: readMaxId || 0 };
            })()
        """.trimIndent()

        // Evaluated by TelegramSession; the envelope carries "ok" and "result", and a null
        // envelope is treated as a failure in onMessagesLoaded.
        TelegramSession.eval(js) { envelope -> onMessagesLoaded(envelope, reset) }
    }

    private fun onMessagesLoaded(envelope: JSONObject?, reset: Boolean) {
        // Cleared before any early return, so a failed or empty load never blocks the next one.
        isLoadingMessages = false
        if (envelope?.optBoolean("ok") != true) {
            onLoadFailed(envelope)
            return
        }
        val result = envelope.optJSONObject("result")
        val newMessages = result?.optJSONArray("messages") ?: JSONArray()
        // Null entries are skipped, and the order is reversed so the list matches messages'
        // oldest-first order: the last index is what the initial focus and the double-press jump
        // treat as newest.
        val newMessagesList = (0 until newMessages.length()).mapNotNull { newMessages.optJSONObject(it) }.reversed()

        if (reset) {
            // Only a fresh, first-page load updates the read pointer; paging older history
            // leaves it alone.
            readMaxId = result?.optInt("readMaxId") ?: 0
            messages = newMessagesList
        } else {
            // An empty older page leaves the list and the grid unchanged and only announces that
            // the start of history has been reached.
            if (newMessagesList.isEmpty()) {
                Announcer.get(this).announceBrief("Начало истории")
                return
            }
            // Older messages go in front; with 30 prepended, the message that was at index 0 is
            // now at index 30.
            messages = newMessagesList + messages
        }

        if (messages.isEmpty()) {
            val text = "$chatTitle: сообщений нет."
            Announcer.get(this).announce(text)
            grid.setItems(listOf(TileItem("empty", text, {})))
            return
        }

        grid.setItems(buildTiles())
        if (reset) {
            Announcer.get(this).announce("$chatTitle: сообщений ${messages.size}")
            // Picks the first message from someone else above the read pointer. With readMaxId 100
            // and ids 98, 99, 101 (incoming), 102, index 2 gets focus; with none unread, the
            // newest does.
            val firstUnreadIndex = messages.indexOfFirst { it.optInt("id") > readMaxId && it.optString("sender") != "Я" }
            val initialIndex = if (firstUnreadIndex >= 0) firstUnreadIndex else messages.size - 1
            grid.focusItem(initialIndex, forceAnnounce = true)
        } else {
            // Keeps focus on the message that was first before the prepend, which now sits at the
            // size of the new page.
            grid.focusItem(newMessagesList.size, forceAnnounce = true)
        }
    }

    /**
     * One tile per message in order, so tile index equals message index for every message; the
     * newest message's bot buttons are appended after it and sit past messages.lastIndex.
     */
    private fun buildTiles(): List<TileItem> {
        val tiles = ArrayList<TileItem>(messages.size)
        messages.forEachIndexed { index, msg ->
            val sender = msg.optString("sender")
            val isVoice = msg.optBoolean("isVoice")
            val isAudio = msg.optBoolean("isAudio")
            val isCall = msg.optBoolean("isCall")
            // Calls take precedence over voice, voice over audio, and text is the fallback, with a
            // placeholder when the text is blank.
            val label = when {
                isCall -> "$sender: ${describeCall(msg)}"
                isVoice -> "$sender: голосовое сообщение, ${formatDuration(msg.optInt("voiceDuration"))}"
                isAudio -> "$sender: ${describeAudioTrack(msg)}"
                else -> {
                    val text = msg.optString("text").ifBlank { "[без текста]" }
                    "$sender: $text"
                }
            }
            // The tile id is the message id. Activation only plays voice notes and audio tracks;
            // text and call tiles do nothing.
            tiles.add(TileItem(msg.optString("id"), label, {
                if (isVoice || isAudio) playVoiceMessage(msg.optInt("id"))
            }))

            // Bot buttons are offered only for the newest message.
            if (index == messages.lastIndex) {
                msg.optJSONArray("buttons")?.let { buttons ->
                    for (buttonIndex in 0 until buttons.length()) {
                        val button = buttons.optJSONObject(buttonIndex) ?: continue
                        tiles.add(buildButtonTile(msg.optInt("id"), button, buttonIndex))
                    }
                }
            }
        }
        return tiles
    }

    /** Describes a call: missed, a conversation with its duration, or how it ended otherwise. */
    private fun describeCall(msg: JSONObject): String {
        // Checked in order: a missed reason wins even with a duration, and any positive duration
        // wins over busy or disconnect. For example, a disconnect after 30 s reads as a call of 30
        // seconds.
        val reason = msg.optString("callReason")
        val duration = msg.optInt("callDuration")
        return when {
            reason == "phoneCallDiscardReasonMissed" -> "пропущенный звонок"
            duration > 0 -> "звонок, длительность ${formatDuration(duration)}"
            reason == "phoneCallDiscardReasonBusy" -> "звонок — занято"
            reason == "phoneCallDiscardReasonDisconnect" -> "звонок — обрыв связи"
            else -> "звонок отменён"
        }
    }

    /** Describes an audio track by its performer and title, where present, and its duration. */
    private fun describeAudioTrack(msg: JSONObject): String {
        // Blank parts are dropped: performer "A" and title "B" give "A — B"; with both blank, only
        // the duration follows the word for audio.
        val parts = listOf(msg.optString("audioPerformer"), msg.optString("audioTitle"))
            .filter { it.isNotBlank() }
        val duration = formatDuration(msg.optInt("voiceDuration"))
        val trackText = parts.joinToString(" — ")
        return if (trackText.isNotBlank()) "аудио: $trackText, $duration" else "аудио, $duration"
    }

    /**
     * Ids take the form "<messageId>_btn_<index>", for example "512_btn_0", and stay unique within
     * the grid. A blank label falls back to a generic word.
     */
    private fun buildButtonTile(messageId: Int, button: JSONObject, buttonIndex: Int): TileItem {
        val text = button.optString("text").ifBlank { "кнопка" }
        val kind = button.optString("kind")
        val value = button.optString("value")
        return TileItem("${messageId}_btn_$buttonIndex", "[Кнопка] $text", {
            activateBotButton(text, kind, value)
        })
    }

    /**
     * Unknown kinds do nothing. Callback buttons are matched on the page by their visible text
     * only, so two buttons with the same label cannot be told apart here.
     */
    private fun activateBotButton(text: String, kind: String, value: String) {
        when (kind) {
            "callback" -> {
                Announcer.get(this).announceBrief("Нажатие: $text")
                TelegramSession.clickCallbackButton(peerId, text) { envelope ->
                    val result = envelope?.optJSONObject("result")
                    if (result?.optBoolean("found") != true) {
                        Announcer.get(this).announce("Не удалось найти кнопку на странице")
                    } else {
                        // The chat is reloaded after 1200 ms so the bot's reply or edited message
                        // has time to reach the page.
                        mainHandler.postDelayed({ loadMessages(reset = true) }, CALLBACK_REFRESH_DELAY_MS)
                    }
                }
            }
            "url" -> {
                Announcer.get(this).announce("Открываю ссылку: $value")
                try {
                    // Any app that handles ACTION_VIEW for the link may open it. Failure to start
                    // it is announced.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
                } catch (e: Exception) {
                    Announcer.get(this).announce("Не удалось открыть ссылку")
                }
            }
            "text" -> {
                Announcer.get(this).announceBrief("Отправка: $text")
                // For this kind the value equals the button's label, as the page script sets it,
                // so the label itself is sent as a message.
                TelegramSession.sendTextMessage(peerId, value) { envelope ->
                    if (envelope != null && envelope.optBoolean("ok")) {
                        mainHandler.postDelayed({ loadMessages(reset = true) }, CALLBACK_REFRESH_DELAY_MS)
                    } else {
                        Announcer.get(this).announce("Не удалось отправить")
                    }
                }
            }
        }
    }

    // -- Playback --

    /**
     * Downloads the message's document through the page's file manager and plays it in a single
     * `Audio` element kept on `window`, so [togglePausePlayback], [seekBy] and [stopPlayback] can
     * reach it later.
     */
    fun playVoiceMessage(messageId: Int) {
        Announcer.get(this).announceBrief("Загрузка")
        val js = """
            (async function(){
                var managers = window.rootScope.managers;
                var peerId = $peerId;
                var msg = await managers.appMessagesManager.getMessageByPeer(peerId, $messageId);
                if (!msg || !msg.media || !msg.media.document) return { success: false };
                var url = await managers.apiFileManager.downloadMediaURL({ media: msg.media.document });
                if (!window.__tgAudio) { window.__tgAudio = new Audio(); }
                window.__tgAudio.pause();
                window.__tgAudio.src = url;
                await window.__tgAudio.play();
                return { success: true };
            })()
        """.trimIndent()

        // Success requires both the envelope's ok flag and the script's own success field; a
        // message without a document fails on the second.
        TelegramSession.eval(js) { envelope ->
            val success = envelope?.optBoolean("ok") == true && envelope.optJSONObject("result")?.optBoolean("success") == true
            if (success) {
                isPlayingVoice = true
                isPaused = false
                // The rate index returns to 1.0x on each new message, matching the start of
                // PLAYBACK_RATES.
                playbackRateIndex = 0
                updatePlaybackControlsVisibility()
                Announcer.get(this).announceBrief("Воспроизведение")
                // Removing before posting keeps exactly one ticker running when a second message
                // starts during playback.
                mainHandler.removeCallbacks(voiceStatusTicker)
                mainHandler.post(voiceStatusTicker)
            } else {
                Announcer.get(this).announce("Не удалось загрузить")
            }
        }
    }

    /** Toggles play/pause on the `window.__tgAudio` element started by [playVoiceMessage]. */
    private fun togglePausePlayback() {
        if (!isPlayingVoice) return
        // The flag flips first, so the label and the announcement follow it even if the page has
        // no audio element.
        isPaused = !isPaused
        val playOrPause = if (isPaused) "pause()" else "play()"
        TelegramSession.evalSync(
            "(function(){ var a = window.__tgAudio; if (a) a.$playOrPause; return true; })()",
            {}
        )
        updatePauseButtonLabel()
        Announcer.get(this).announceBrief(if (isPaused) "Пауза" else "Воспроизведение")
    }

    /** Jumps the playing audio forward/back by [deltaSeconds], clamped to its duration — used by
     *  the controls row's buttons and the L1/context-menu gamepad actions. */
    private fun seekBy(deltaSeconds: Int) {
        if (!isPlayingVoice) return
        // Clamps the new position to the range from 0 to the duration: at 55 s of 60, +10 lands on
        // 60; at 5 s, -10 lands on 0.
        TelegramSession.evalSync(
            "(function(){ var a = window.__tgAudio; if (a) { var d = a.duration || 0; a.currentTime = Math.max(0, Math.min(d, a.currentTime + ($deltaSeconds))); } return true; })()",
            {}
        )
        Announcer.get(this).announceBrief(if (deltaSeconds >= 0) "Вперёд" else "Назад")
    }

    /**
     * Rewinds and pauses the page audio, then clears the local state, the ticker, the status text
     * and the controls row, and puts back the normal audio route if the earpiece was selected.
     */
    private fun stopPlayback() {
        if (!isPlayingVoice) return
        TelegramSession.evalSync(
            "(function(){ var a = window.__tgAudio; if (a) { a.pause(); a.currentTime = 0; } return true; })()",
            {}
        )
        isPlayingVoice = false
        isPaused = false
        mainHandler.removeCallbacks(voiceStatusTicker)
        statusView.text = ""
        updatePlaybackControlsVisibility()
        resetAudioRouteToNormal()
        Announcer.get(this).announceBrief("Остановлено")
    }

    private fun updatePauseButtonLabel() {
        pauseButton.text = if (isPaused) "Продолжить" else "Пауза"
    }

    /**
     * Internal so the ticker or other code can hide the controls when playback ends outside this
     * class.
     */
    internal fun updatePlaybackControlsVisibility() {
        playbackRow.visibility = if (isPlayingVoice) View.VISIBLE else View.GONE
        updatePauseButtonLabel()
    }

    /**
     * Announces when the message at [index] was sent and, for outgoing messages, whether it has
     * been read, from the page's own message object.
     */
    private fun announceMessageInfo(index: Int) {
        // A focused bot-button tile has an index past the last message, so getOrNull returns null
        // and nothing is announced.
        val msg = messages.getOrNull(index) ?: return
        val messageId = msg.optInt("id")
        // Outgoing is detected by the sender label the page script gives the user's own messages.
        val isOutgoing = msg.optString("sender") == "Я"
        Announcer.get(this).announceBrief("Информация о сообщении")

        val js = """
            (async function(){
                var managers = window.rootScope.managers;
                var peerId = $peerId;
                var msg = await managers.appMessagesManager.getMessageByPeer(peerId, $messageId);
                var isUnread = !!(msg && msg.pFlags && msg.pFlags.unread);
                return { date: (msg && msg.date) || 0, isUnread: isUnread };
            })()
        """.trimIndent()

        TelegramSession.eval(js) { envelope ->
            val result = envelope?.optJSONObject("result")
            // A zero date means the page returned no message; it is treated like a missing result.
            val date = result?.optLong("date") ?: 0L
            if (result == null || date <= 0L) {
                Announcer.get(this).announce("Не удалось получить информацию о сообщении")
                return@eval
            }
            // The page gives seconds since the Unix epoch; multiplying by 1000 gives the
            // milliseconds Date expects.
            val sentAt = MESSAGE_DATE_TIME_FORMAT.format(Date(date * 1000))
            val text = if (isOutgoing) {
                // The read state is reported only for outgoing messages, from the page message's
                // unread flag.
                val readState = if (result.optBoolean("isUnread")) "не прочитано" else "прочитано"
                "Отправлено $sentAt, $readState"
            } else {
                "Получено $sentAt"
            }
            Announcer.get(this).announce(text)
        }
    }

    /**
     * Switches playback of the current voice message between the loudspeaker and the earpiece.
     * Only available while a voice message is playing.
     */
    private fun toggleSpeaker() {
        // The route is only changed during playback, so it cannot remain on the earpiece after
        // playback ends without going through stopPlayback or onDestroy.
        if (!isPlayingVoice) {
            Announcer.get(this).announce("Сейчас ничего не воспроизводится")
            return
        }
        isSpeakerOn = !isSpeakerOn
        applyAudioRoute()
        Announcer.get(this).announceBrief(if (isSpeakerOn) "Динамик" else "Наушник")
    }

    /**
     * Speaker: releases any forced route and returns to normal mode. Earpiece: switches to
     * communication mode with the speakerphone off.
     */
    private fun applyAudioRoute() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        if (isSpeakerOn) {
            AudioRouteRelease.release(this)
            am.mode = AudioManager.MODE_NORMAL
        } else {
            // The mode is set before the speakerphone is turned off.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = false
        }
    }

    /** Only touches anything if the earpiece route was selected, otherwise a no-op. */
    fun resetAudioRouteToNormal() {
        // Called by stopPlayback and onDestroy.
        if (isSpeakerOn) return
        isSpeakerOn = true
        applyAudioRoute()
    }

    private fun changePlaybackRate(delta: Int) {
        if (!isPlayingVoice) return
        // The index is clamped, not wrapped: R1 at 2.0x stays at 2.0x. The Double is printed as
        // "1.0x", "1.5x" or "2.0x".
        playbackRateIndex = (playbackRateIndex + delta).coerceIn(0, PLAYBACK_RATES.size - 1)
        val rate = PLAYBACK_RATES[playbackRateIndex]
        TelegramSession.evalSync(
            "(function(){ var a = window.__tgAudio; if (a) a.playbackRate = $rate; return true; })()",
            {}
        )
        Announcer.get(this).announceBrief("Скорость ${rate}x")
    }

    /**
     * For example, 125 gives 2 minutes 5 seconds and 45 gives 45 seconds only; the minutes part is
     * omitted under 60 seconds.
     */
    fun formatDuration(totalSeconds: Int): String {
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return if (minutes > 0) "$minutes мин $seconds сек" else "$seconds сек"
    }

    private fun onLoadFailed(envelope: JSONObject?) {
        // A null envelope is reported as a timeout; otherwise at most 500 characters of its JSON
        // are spoken and shown, and activating the tile retries with a reset load.
        val reason = envelope?.toString()?.take(500) ?: "нет ответа (таймаут)"
        val text = "$chatTitle: не удалось загрузить сообщения. $reason"
        Announcer.get(this).announce(text)
        grid.setItems(listOf(TileItem("error", "$text (долгое нажатие — скопировать)", { loadMessages(reset = true) })))
        grid.focusFirstIfNone()
    }

    // -- Gamepad --

    override fun handleGamepadAction(action: GamepadAction) {
        // Runs before the normal mapping. ACTIVATE and BACK end here. R1 previews a pending voice
        // file, but with pending dictation it clears it and then continues to the rate change
        // below. Every other action clears silently and continues.
        if (pendingDictationText != null || pendingVoiceFile != null) {
            when (action) {
                GamepadAction.ACTIVATE -> {
                    if (pendingDictationText != null) sendPendingDictation() else sendPendingVoice()
                    return
                }
                GamepadAction.BACK -> {
                    // Unlike clearPendingSilently(), an explicit cancel is announced.
                    if (pendingDictationText != null) cancelPendingDictation() else cancelPendingVoice()
                    return
                }
                GamepadAction.R1 -> {
                    if (pendingVoiceFile != null) { previewPendingVoice(); return }
                    clearPendingSilently()
                }
                else -> clearPendingSilently()
            }
        }

        // Branches that don't return also fall through to the base handling at the end, so R1, R2,
        // NAVIGATE_UP and a single NAVIGATE_DOWN get both this extra behaviour and the default
        // one.
        when (action) {
            GamepadAction.BACK -> {
                if (isPlayingVoice) {
                    stopPlayback()
                    return
                }
            }
            GamepadAction.R1 -> changePlaybackRate(1)
            GamepadAction.R2 -> changePlaybackRate(-1)
            GamepadAction.NAVIGATE_UP -> {
                // At the top of the list, also fetch older history.
                val idx = grid.currentFocusedIndex()
                // Older history is requested only when focus is on the first tile, with at least
                // one message loaded.
                if (idx != null && idx == 0 && messages.isNotEmpty()) {
                    loadMessages(reset = false)
                }
            }
            GamepadAction.NAVIGATE_DOWN -> {
                // A double press jumps to the newest message.
                val now = SystemClock.elapsedRealtime()
                // Two presses within 500 ms jump: presses at 1000 and 1400 ms qualify (400 ≤ 500).
                // Resetting to 0 makes a third press start a new pair instead of jumping again.
                if (now - lastNavigateDownElapsed <= DOUBLE_PRESS_WINDOW_MS) {
                    lastNavigateDownElapsed = 0
                    if (messages.isNotEmpty()) grid.focusItem(messages.size - 1, forceAnnounce = true)
                    return
                } else {
                    lastNavigateDownElapsed = now
                }
            }
            // During playback, left switches between speaker and earpiece and right pauses or
            // resumes; otherwise both keep their default navigation.
            GamepadAction.NAVIGATE_LEFT -> {
                if (isPlayingVoice) {
                    toggleSpeaker()
                    return
                }
            }
            GamepadAction.NAVIGATE_RIGHT -> {
                if (isPlayingVoice) {
                    togglePausePlayback()
                    return
                }
            }
            // During playback, L1 seeks forward and CONTEXT_MENU seeks back by 10 seconds.
            GamepadAction.L1 -> {
                if (isPlayingVoice) {
                    seekBy(10)
                    return
                }
                // Otherwise L1 announces info for the focused message, same as the on-screen
                // info button.
                val idx = grid.currentFocusedIndex()
                if (idx != null && messages.isNotEmpty()) {
                    announceMessageInfo(idx)
                    return
                }
            }
            GamepadAction.CONTEXT_MENU -> {
                if (isPlayingVoice) {
                    seekBy(-10)
                    return
                }
            }
            else -> {}
        }
        super.handleGamepadAction(action)
    }

    /**
     * Clearing the handler cancels pending beeps, the recognizer launch, call-button retries,
     * delayed reloads and the ticker, so none of them runs after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        TelegramSession.evalSync(
            "(function(){ if (window.__tgAudio) window.__tgAudio.pause(); return true; })()",
            {}
        )
        // Put the audio route back if the screen closes during playback.
        resetAudioRouteToNormal()
        // Release a recorder still running when the screen closes; stop() may throw if nothing
        // was recorded, which must not prevent release().
        if (isRecordingVoiceHeld) {
            isRecordingVoiceHeld = false
            // Only a recording still running reaches here; a finished one was already released
            // when the recording stopped.
            try { mediaRecorder?.stop() } catch (_: Exception) {}
            mediaRecorder?.release()
            mediaRecorder = null
            recordingFile?.delete()
            recordingFile = null
        }
        // A recording still awaiting preview, send or cancel is deleted with the screen.
        stopPreviewPlayback()
        pendingVoiceFile?.delete()
        pendingVoiceFile = null
    }

    companion object {
        const val EXTRA_PEER_ID = "peer_id"
        const val EXTRA_TITLE = "title"

        /** Smaller recordings are treated as failed. */
        private const val MIN_VOICE_FILE_BYTES = 200L

        /**
         * Request code passed with every microphone permission request in this class.
         */
        private const val REQUEST_RECORD_AUDIO = 1001
        private const val DOUBLE_PRESS_WINDOW_MS = 500L

        // Time for the beep to finish before listening or recording starts.
        private const val BEEP_TOTAL_MS = 300L

        // Delay before reloading the chat after a bot button was used.
        private const val CALLBACK_REFRESH_DELAY_MS = 1200L

        // Delay before the first attempt to press Telegram's call button, then between retries.
        private const val CALL_INITIAL_CONNECT_DELAY_MS = 3500L
        /**
         * Used as the wait before each call-button check, so it also sets the spacing between
         * retries.
         */
        private const val CALL_BUTTON_RETRY_DELAY_MS = 700L
        private const val CALL_BUTTON_CLICK_ATTEMPTS = 12

        /**
         * Rates the R1 and R2 keys step through; index 0, normal speed, is where each new message
         * starts.
         */
        private val PLAYBACK_RATES = listOf(1.0, 1.5, 2.0)

        /**
         * Day, full month name and 24-hour time with Russian month names, used for the message
         * info announcement.
         */
        internal val MESSAGE_DATE_TIME_FORMAT = SimpleDateFormat("d MMMM, HH:mm", Locale("ru"))
    }
}
