/*
 * Lets a gamepad user dictate a question and hear the answer spoken. A tile press or ACTIVATE
 * calls startDictating, which checks the microphone permission and looks for a recognizer app,
 * then launches RecognizerIntent after a short delay. The first recognized text goes from the
 * dictateSpeech callback to askGoogle, which hands it to GoogleAiPhotoSession.askText and
 * announces either the answer or the error. isBusy stays set while a question is pending and
 * blocks new dictation. A floating top-end button asks the session to share the page HTML.
 */
package com.melrevan.assistant.features.photoassist

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.widget.Button
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import com.melrevan.assistant.core.util.PermissionUtils

/**
 * "Спросить Google":
 *   ▸ вопрос диктуется через системный RecognizerIntent
 *   ▸ вопрос передаётся в GoogleAiPhotoSession, ответ озвучивается через TTS
 *
 * Структура экрана:
 *   [ TileGridView ]
 *   [ контейнер для WebView сессии ]
 *   [ плавающая Button "Поделиться кодом страницы" ]   ← top|end
 */
class AskGoogleActivity : GamepadActivity() {

    override fun getTileGrid(): TileGridView = grid
    private lateinit var grid: TileGridView
    /**
     * Holds only the delayed recognizer launch. startDictating clears every pending message here
     * before it posts a new one.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var webViewContainer: FrameLayout
    /**
     * True from askGoogle until the askText callback runs. While it is true, startDictating
     * returns at once and ACTIVATE falls through to the base handler.
     */
    private var isBusy = false
    /**
     * Nothing in this class resets it, so the onResume request happens at most once per instance.
     */
    private var askedForMicrophone = false

    /**
     * This is registered as a property initializer so it exists before the activity starts, which
     * the Activity Result API requires.
     */
    private val dictateSpeech = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val text = if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognizer alternative is used.
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        } else null
        // A cancelled recognizer, a missing results extra, or empty or whitespace-only text all
        // lead to the retry announcement.
        if (text.isNullOrBlank()) {
            Announcer.get(this).announce("Не удалось распознать речь. Попробуйте ещё раз.")
        } else {
            askGoogle(text)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        grid = TileGridView(this)
        webViewContainer = FrameLayout(this)

        val root = FrameLayout(this).apply {
            addView(grid)
            // The container is added after the grid and fills the screen, so a session WebView
            // placed in it is drawn over the tiles. askGoogle empties it once an answer arrives.
            addView(webViewContainer, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }

        // Кнопка "Поделиться кодом страницы" в правом верхнем углу.
        val sharePageButton = Button(this).apply {
            text = "Поделиться кодом страницы"
            setOnClickListener {
                // Only a false result is announced; a successful share says nothing.
                GoogleAiPhotoSession.sharePageHtml(this@AskGoogleActivity) { ok ->
                    if (!ok) {
                        Announcer.get(this@AskGoogleActivity).announceBrief("Нет данных страницы")
                    }
                }
            }
        }
        // The button is added last, so it sits above both the grid and the WebView container.
        root.addView(sharePageButton, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.TOP or android.view.Gravity.END
        ))

        setContentView(root)
        showReadyTile()
    }

    override fun onResume() {
        super.onResume()
        // This asks once per screen: the permission dialog's own close resumes the screen again,
        // and a later request comes from startDictating.
        if (!askedForMicrophone && !hasRecordAudioPermission()) {
            askedForMicrophone = true
            PermissionUtils.request(this, Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO)
        }
    }

    private fun hasRecordAudioPermission(): Boolean =
        PermissionUtils.has(this, Manifest.permission.RECORD_AUDIO)

    /**
     * Replaces the grid with a single tile and speaks the usage hint. It is called only from
     * onCreate, so the hint plays once per creation, not on each resume.
     */
    private fun showReadyTile() {
        Announcer.get(this).announce("Спросить у Google. Нажмите Крестик, чтобы продиктовать вопрос.")
        grid.setItems(listOf(
            TileItem(
                "ask",
                "Продиктовать вопрос",
                { startDictating() }
            )
        ))
    }

    /**
     * Действие ACTIVATE запускает диктовку, если запрос ещё не выполняется.
     */
    override fun handleGamepadAction(action: GamepadAction) {
        if (action == GamepadAction.ACTIVATE && !isBusy) {
            startDictating()
            return
        }
        super.handleGamepadAction(action)
    }

    private fun startDictating() {
        if (isBusy) return
        // The permission check runs before the recognizer lookup, so a device lacking both hears
        // only the permission message.
        if (!hasRecordAudioPermission()) {
            Announcer.get(this).announce(
                "Нет разрешения на микрофон. Разрешите доступ в системном диалоге и повторите."
            )
            PermissionUtils.request(this, Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO)
            return
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        }
        // resolveActivity returns null when no app handles ACTION_RECOGNIZE_SPEECH. In that case
        // the user is told, and the launch is never posted.
        if (intent.resolveActivity(packageManager) == null) {
            Announcer.get(this).announce("На этом устройстве нет приложения для распознавания речи.")
            return
        }
        Announcer.get(this).stop()
        // Speech is stopped first, and the launch waits MIC_START_DELAY_MS (300 ms) so the
        // announcement has ended before the microphone opens. A second press in that time replaces
        // the pending launch, and a screen left in that time launches nothing.
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.postDelayed({ if (!isFinishing && !isDestroyed) dictateSpeech.launch(intent) }, MIC_START_DELAY_MS)
    }

    private fun askGoogle(question: String) {
        // isBusy is set before the request so that a press during it cannot start a second
        // dictation.
        isBusy = true
        Announcer.get(this).announce("Спрашиваю у Google...")

        // The callback clears isBusy and empties the container on both success and failure, then
        // speaks.
        GoogleAiPhotoSession.askText(this, webViewContainer, question) { result ->
            isBusy = false
            webViewContainer.removeAllViews()
            // An ok result with blank text counts as a failure. A null error reads as unknown, so
            // error = null gives "Причина: неизвестна".
            if (result.ok && !result.text.isNullOrBlank()) {
                Announcer.get(this).announce(result.text)
            } else {
                Announcer.get(this).announce(
                    "Не удалось получить ответ. Причина: ${result.error ?: "неизвестна"}. Попробуйте ещё раз."
                )
            }
        }
    }

    private companion object {
        /**
         * This is the request code passed to PermissionUtils.request for both microphone prompts.
         */
        const val REQUEST_RECORD_AUDIO = 5002
        const val MIC_START_DELAY_MS = 300L
    }
}
