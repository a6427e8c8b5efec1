/*
 * Runs a gamepad-driven YouTube search screen: pressing Y plays a beep and opens the system speech
 * recognizer, the recognized phrase is searched on a background thread, and results come back on
 * the main thread as a spoken count and a tile grid. The paging state (items, nextPageToken,
 * currentQuery, isLoadingMore) is changed only on the main thread, because worker threads hand
 * their outcome back through mainHandler. Moving down from the last tile fetches the next page and
 * appends it, while BACK clears the results and shows the hint again. Choosing a tile opens
 * VideoPlayerActivity with the video's id and title.
 */
package com.melrevan.assistant.features.youtube

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import kotlin.concurrent.thread

class SearchActivity : GamepadActivity() {

    private companion object {
        const val REQUEST_RECORD_AUDIO = 1001
        /**
         * The launch waits 300 ms after the 150 ms beep starts, so the tone has ended before the
         * recognizer opens.
         */
        const val MIC_START_DELAY_MS = 300L
    }

    internal val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var grid: TileGridView
    private var items: List<VideoSummary> = emptyList()
    private var nextPageToken: String? = null
    private var currentQuery: String? = null
    /**
     * Keeps only one next-page fetch in flight at a time; it is reset by onResultsLoaded, by
     * onSearchFailed and by the load-more failure path.
     */
    internal var isLoadingMore = false
    private var askedForMicrophone = false

    override fun getTileGrid(): TileGridView = grid

    /**
     * Only the first recognition alternative is used, and a cancelled result, a missing list and a
     * blank phrase all lead to the retry announcement.
     */
    private val dictateSpeech = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val query = if (result.resultCode == RESULT_OK) {
            result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
        } else {
            null
        }
        if (query.isNullOrBlank()) {
            Announcer.get(this).announce(
                "Не удалось распознать речь. Попробуйте ещё раз."
            )
        } else {
            runSearch(query)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        val root = FrameLayout(this).apply { addView(grid) }
        setContentView(root)
        showHint()
    }

    override fun onResume() {
        super.onResume()
        // The request is made once per screen, since the permission dialog itself pauses and
        // resumes it, and startRecording checks the permission again before it uses the microphone.
        if (!askedForMicrophone && !hasRecordAudioPermission()) {
            askedForMicrophone = true
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_RECORD_AUDIO
            )
        }
    }

    private fun hasRecordAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun showHint() {
        val text = "Поиск Ютуб"
        Announcer.get(this).announce(text)
        grid.setItems(listOf(TileItem("hint", text, {})))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The Y button starts voice input; its events are consumed here.
        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            // Checking repeatCount 0 means that holding Y does not relaunch the recognizer, and
            // returning true for both down and up keeps Y away from the base class.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                startRecording()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun handleGamepadAction(action: GamepadAction) {
        if (action == GamepadAction.NAVIGATE_DOWN) {
            val idx = grid.currentFocusedIndex()
            // The next page loads only when focus is on the last tile, for example index 19 of 20
            // items; NAVIGATE_DOWN still reaches super so that focus moves.
            if (idx != null && items.isNotEmpty() && idx >= items.size - 1) {
                maybeLoadMore()
            }
        }
        // BACK with results shown returns to the hint instead of reaching super; with no results
        // it falls through to the base handling.
        if (action == GamepadAction.BACK && items.isNotEmpty()) {
            items = emptyList()
            nextPageToken = null
            currentQuery = null
            showHint()
            return
        }
        super.handleGamepadAction(action)
    }

    private fun startRecording() {
        if (!hasRecordAudioPermission()) {
            Announcer.get(this).announce(
                "Нет разрешения на микрофон. Разрешите доступ в системном диалоге и повторите."
            )
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_RECORD_AUDIO
            )
            return
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        }
        if (intent.resolveActivity(packageManager) == null) {
            Announcer.get(this).announce(
                "На этом устройстве нет приложения для распознавания речи."
            )
            return
        }
        // Speech output is stopped first so that it does not overlap the beep or the recording.
        Announcer.get(this).stop()
        playBeep()
        mainHandler.postDelayed(
            { dictateSpeech.launch(intent) },
            MIC_START_DELAY_MS
        )
    }

    private fun playBeep() {
        // The tone plays at volume 80 of 100 on the music stream, and the generator is released
        // 300 ms later, after the 150 ms tone has finished.
        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        mainHandler.postDelayed({ tone.release() }, 300)
    }

    private fun runSearch(query: String) {
        currentQuery = query
        // Clearing the token stops maybeLoadMore from requesting a page of the previous query
        // while the first page is loading.
        nextPageToken = null
        Announcer.get(this).announce("Ищу: $query")
        grid.setItems(listOf(TileItem("loading", "Загрузка...", {})))
        thread {
            try {
                val page = YoutubeApi.search(query)
                mainHandler.post { onResultsLoaded(page, replace = true) }
            } catch (e: Exception) {
                mainHandler.post { onSearchFailed(e) }
            }
        }
    }

    private fun maybeLoadMore() {
        // It returns silently when there is no further page, no query, or a fetch is already
        // running.
        val token = nextPageToken ?: return
        val query = currentQuery ?: return
        if (isLoadingMore) return
        isLoadingMore = true
        thread {
            try {
                val page = YoutubeApi.search(query, token)
                // The page is dropped when a new search or BACK has replaced the list meanwhile.
                mainHandler.post {
                    if (query == currentQuery && token == nextPageToken) onResultsLoaded(page, replace = false)
                }
            } catch (e: Exception) {
                // A failed next page keeps the tiles already shown; the next down press on the
                // last tile tries again.
                mainHandler.post { isLoadingMore = false }
            }
        }
    }

    internal fun onResultsLoaded(page: VideoPage, replace: Boolean) {
        isLoadingMore = false
        nextPageToken = page.nextPageToken
        // Focus is read before setItems rebuilds the grid, so after appending the user stays on
        // the same tile, for example index 19 when the list grows to 40.
        val prevFocus = if (!replace) grid.currentFocusedIndex() else null
        items = if (replace) page.items else items + page.items

        if (items.isEmpty()) {
            val text = "По запросу «$currentQuery» ничего не найдено."
            Announcer.get(this).announce(text)
            grid.setItems(listOf(TileItem("empty", text, {})))
            return
        }
        if (replace) {
            // For example, 20 results with a token give "Найдено видео: 20, есть ещё."; appended
            // pages are not announced.
            val extra = if (nextPageToken != null) ", есть ещё" else ""
            Announcer.get(this).announce("Найдено видео: ${items.size}$extra.")
        }
        grid.setItems(buildTiles())
        if (replace) {
            grid.focusFirstIfNone()
        } else if (prevFocus != null) {
            grid.focusItem(prevFocus)
        }
    }

    private fun buildTiles(): List<TileItem> = items.map { video ->
        val channel = video.channelTitle
        val title = video.title
        // A missing duration is shown as "неизвестно".
        val duration = video.durationSeconds?.let { formatVideoDuration(it) } ?: "неизвестно"
        TileItem(
            video.id,
            "Канал: $channel Видео: $title Длина: $duration",
            {
                startActivity(
                    Intent(this, VideoPlayerActivity::class.java)
                        .putExtra(VideoPlayerActivity.EXTRA_VIDEO_ID, video.id)
                        .putExtra(VideoPlayerActivity.EXTRA_VIDEO_TITLE, video.title)
                )
            }
        )
    }

    internal fun onSearchFailed(e: Exception) {
        isLoadingMore = false
        // The reason falls back to the exception's class name when the message is null or blank.
        val reason = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        val text = "Не удалось выполнить поиск. Причина: $reason."
        Announcer.get(this).announce(text)
        // The retry tile reruns the last query, which runSearch set before the failure.
        grid.setItems(listOf(TileItem("refresh", text, {
            currentQuery?.let { runSearch(it) }
        })))
    }
}
