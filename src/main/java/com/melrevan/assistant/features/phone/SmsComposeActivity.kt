/*
 * Walks a gamepad user through writing an SMS in three stages: choose a recipient, dictate the
 * text, then confirm and send. The recipient comes from an extra, or from the contact list or
 * dialer opened in pick mode. The stage is set by two fields: recipientNumber is non-null once a
 * recipient is chosen, and pendingMessageText is non-null while a recognized message awaits
 * confirmation. dispatchKeyEvent and handleGamepadAction branch on these fields. A recipient must
 * exist before dictation, and the pending text is cleared on send, cancel or any other gamepad
 * action.
 */
package com.melrevan.assistant.features.phone

import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.telephony.SmsManager
import android.util.Log
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.tts.spokenPhoneNumber
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import com.melrevan.assistant.core.util.PermissionUtils

/**
 * Новое СМС: выбор получателя (из телефонной книги либо ввод номера —
 * переиспользуем [ContactListActivity]/[DialerActivity] в режиме
 * «вернуть результат»), затем диктование текста через системный
 * RecognizerIntent, подтверждение «отправить»/[cancelPendingSms] и отправка.
 */
class SmsComposeActivity : GamepadActivity() {

    companion object {
        private const val TAG = "SmsComposeActivity"
        /**
         * Request codes passed to PermissionUtils.request for the microphone and SMS permissions.
         */
        private const val REQUEST_RECORD_AUDIO = 3005
        private const val REQUEST_SEND_SMS = 3006
        /**
         * Gives the "sent" announcement 1.2 s before the activity closes.
         */
        private const val FINISH_DELAY_MS = 1200L
        /**
         * Used twice: as the delay before the recognizer starts, and as the delay before the
         * beep's ToneGenerator is released. At 300 ms it outlasts the 150 ms beep.
         */
        private const val MIC_START_DELAY_MS = 300L

        /**
         * Read in onCreate through presetAddress. When the address is present, recipient selection
         * is skipped.
         */
        const val EXTRA_PRESET_ADDRESS = "preset_address"
        const val EXTRA_PRESET_NAME = "preset_name"
    }

    /**
     * Runs the delayed recognizer launch, tone release and finish() on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var grid: TileGridView

    /**
     * Non-null once a recipient is chosen. This enables the Y shortcut and lets BACK return to
     * recipient choice.
     */
    private var recipientNumber: String? = null
    private var recipientName: String? = null
    /**
     * Non-null only between a successful recognition and send, cancel or another gamepad action.
     * While set, ACTIVATE means send and BACK means cancel.
     */
    private var pendingMessageText: String? = null

    // Если экран открыт с заданным получателем, выбор получателя пропускается.
    private val presetAddress: String? by lazy { intent.getStringExtra(EXTRA_PRESET_ADDRESS) }

    /**
     * Hands the grid to GamepadActivity, so focus navigation acts on these tiles.
     */
    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply { addView(grid) })

        // Takes the preset path only when the address extra exists. The name extra may still be
        // null, in which case the number is spoken.
        val preset = presetAddress
        if (preset != null) {
            onRecipientChosen(preset, intent.getStringExtra(EXTRA_PRESET_NAME))
        } else {
            showRecipientChoice()
        }
    }

    // ---- Recipient choice ----

    private fun showRecipientChoice() {
        // Clearing the recipient turns the Y shortcut and the BACK-to-choice branch off again.
        recipientNumber = null
        recipientName = null
        Announcer.get(this).announce("Новое СМС. Выберите получателя.")
        grid.setItems(
            listOf(
                TileItem("from_contacts", "Из телефонной книги", onActivate = {
                    pickFromContacts.launch(
                        Intent(this, ContactListActivity::class.java)
                            .putExtra(ContactListActivity.EXTRA_PICK_MODE, true)
                    )
                }),
                TileItem("dial_number", "Ввести номер", onActivate = {
                    pickFromDialer.launch(
                        Intent(this, DialerActivity::class.java)
                            .putExtra(DialerActivity.EXTRA_PICK_MODE, true)
                    )
                }),
            )
        )
        grid.focusFirstIfNone()
    }

    /**
     * Shared entry point for the preset extra and both pick results. It always replaces the grid
     * with the single ready tile.
     */
    private fun onRecipientChosen(number: String, name: String?) {
        recipientNumber = number
        recipientName = name
        Announcer.get(this).announce(
            "Получатель: ${spokenRecipient()}. Нажмите Треугольник, чтобы продиктовать сообщение."
        )
        showReadyTile()
    }

    private fun showReadyTile() {
        grid.setItems(
            listOf(
                TileItem(
                    "ready", "Получатель: ${visibleRecipient()}. Продиктовать сообщение",
                    onActivate = { startDictating() },
                    spokenLabel = "Получатель: ${spokenRecipient()}. Нажмите Треугольник или это, чтобы продиктовать сообщение.",
                )
            )
        )
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val pickFromContacts = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val number = result.data?.getStringExtra(ContactListActivity.EXTRA_RESULT_NUMBER)
        // A cancelled pick, or a result without a number, leaves the current screen as it was.
        if (result.resultCode == RESULT_OK && number != null) {
            onRecipientChosen(number, result.data?.getStringExtra(ContactListActivity.EXTRA_RESULT_NAME))
        }
    }

    private val pickFromDialer = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val number = result.data?.getStringExtra(DialerActivity.EXTRA_RESULT_NUMBER)
        if (result.resultCode == RESULT_OK && number != null) {
            // The dialer returns only a number, so the name is null and spokenRecipient falls back
            // to spokenPhoneNumber.
            onRecipientChosen(number, null)
        }
    }

    // Для речи: имя, а если его нет — номер, отформатированный под проговаривание.
    private fun spokenRecipient(): String {
        // A name wins. Otherwise the number is reformatted for speech, and with neither the word
        // "неизвестный" is used.
        recipientName?.let { return it }
        return recipientNumber?.let { spokenPhoneNumber(it) } ?: "неизвестный"
    }

    /** Зрительная подпись (не речь) — имя, а когда доступно только голое число, оно и показывается как есть. */
    private fun visibleRecipient(): String = recipientName ?: recipientNumber ?: "неизвестный"

    // ---- Диктование. Кнопка Y на пульте запускает то же самое,
    // что и активация плитки. ----

    private fun hasRecordAudioPermission(): Boolean =
        PermissionUtils.has(this, android.Manifest.permission.RECORD_AUDIO)

    /**
     * Intercepts Y before the base class sees it. UP events and key repeats are consumed too, so
     * holding Y starts dictation only once. This also works during confirmation, where a new
     * recognition replaces the pending text.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (recipientNumber != null && event.keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) startDictating()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Takes the first entry of EXTRA_RESULTS, the recognizer's top hypothesis. A cancelled or
     * empty result only announces a failure and leaves the state unchanged.
     */
    private val dictateSpeech = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = if (result.resultCode == RESULT_OK) {
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        } else null
        if (spoken.isNullOrBlank()) {
            Announcer.get(this).announce("Не удалось распознать речь. Попробуйте ещё раз.")
        } else {
            onDictationRecognized(spoken)
        }
    }

    private fun startDictating() {
        // Without the permission it only asks for it and returns. The user must trigger dictation
        // again after granting.
        if (!hasRecordAudioPermission()) {
            Announcer.get(this).announce(
                "Нет разрешения на микрофон. Разрешите доступ в системном диалоге и повторите."
            )
            PermissionUtils.request(
                this, android.Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO
            )
            return
        }
        // Requests free-form Russian recognition.
        val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        }
        // resolveActivity returns null when no installed app handles the intent, and launching it
        // would then fail.
        if (recognizerIntent.resolveActivity(packageManager) == null) {
            Announcer.get(this).announce("На этом устройстве нет приложения для распознавания речи.")
            return
        }
        // Speech is stopped and a beep played before the recognizer opens 300 ms later, after the
        // 150 ms beep has finished.
        Announcer.get(this).stop()
        playBeep()
        mainHandler.postDelayed({ dictateSpeech.launch(recognizerIntent) }, MIC_START_DELAY_MS)
    }

    /**
     * Stores the text and switches to the confirmation tiles. The same choice is also reachable
     * through ACTIVATE and BACK in handleGamepadAction.
     */
    private fun onDictationRecognized(text: String) {
        pendingMessageText = text
        Announcer.get(this).announce(
            "Сообщение для ${spokenRecipient()}: $text. Отправить? Крестик — отправить, кружок — отменить."
        )
        grid.setItems(
            listOf(
                TileItem("sms_send", "Отправить «${visibleRecipient()}»: «$text»", onActivate = { sendPendingSms() }),
                TileItem("sms_cancel", "Отменить", onActivate = { cancelPendingSms() }),
            )
        )
    }

    // ---- Final confirmation and sending ----

    private fun sendPendingSms() {
        // Both guards must pass. Clearing the text before sending makes a repeated ACTIVATE a
        // no-op.
        val text = pendingMessageText ?: return
        val number = recipientNumber ?: return
        pendingMessageText = null

        val hasSend = PermissionUtils.has(this, android.Manifest.permission.SEND_SMS)
        Log.d(TAG, "sendPendingSms: hasPermission=$hasSend number=$number textLen=${text.length}")

        // The dictated text is already discarded here, so after granting permission the user has
        // to dictate again from the ready tile.
        if (!hasSend) {
            Announcer.get(this).announce(
                "Нет разрешения на отправку СМС. Разрешите доступ в системном диалоге и повторите."
            )
            PermissionUtils.request(this, android.Manifest.permission.SEND_SMS, REQUEST_SEND_SMS)
            showReadyTile()
            return
        }
        Announcer.get(this).announceBrief("Отправка")
        try {
            val smsManager = getSmsManager()
            // divideMessage splits text longer than one SMS into parts. Passing null intents means
            // no sent or delivery callbacks, so "sent" means handed to SmsManager.
            val parts = smsManager.divideMessage(text)
            Log.d(TAG, "sendPendingSms: parts=${parts.size}")
            smsManager.sendMultipartTextMessage(number, null, parts, null, null)
            Announcer.get(this).announce("Сообщение отправлено")
            mainHandler.postDelayed({ finish() }, FINISH_DELAY_MS)
        } catch (e: Exception) {
            Log.e(TAG, "sendPendingSms failed", e)
            Announcer.get(this).announce(
                "Не удалось отправить сообщение. Причина: ${e.message ?: e.javaClass.simpleName}."
            )
            showReadyTile()
        }
    }

    private fun cancelPendingSms() {
        pendingMessageText = null
        Announcer.get(this).announce("Сообщение отменено")
        showReadyTile()
    }

    /**
     * From Android 12 the SmsManager comes from getSystemService, where getDefault is deprecated.
     */
    private fun getSmsManager(): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(SmsManager::class.java)!!
        } else {
            @Suppress("DEPRECATION") SmsManager.getDefault()
        }

    private fun playBeep() {
        // Volume 80 on the 0–100 scale. The generator is released after 300 ms, once the 150 ms
        // tone has ended.
        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        mainHandler.postDelayed({ tone.release() }, MIC_START_DELAY_MS)
    }

    /**
     * During confirmation, actions other than ACTIVATE and BACK drop the pending text and restore
     * the ready tile before the base class handles them.
     */
    override fun handleGamepadAction(action: GamepadAction) {
        if (pendingMessageText != null) {
            when (action) {
                GamepadAction.ACTIVATE -> sendPendingSms()
                GamepadAction.BACK -> cancelPendingSms()
                else -> {
                    pendingMessageText = null
                    showReadyTile()
                    super.handleGamepadAction(action)
                }
            }
            return
        }
        // Получатель уже выбран — BACK возвращает к выбору получателя, если
        // экран не был открыт с заданным получателем (тогда BACK обрабатывается как обычно).
        if (action == GamepadAction.BACK && recipientNumber != null && presetAddress == null) {
            showRecipientChoice()
            return
        }
        super.handleGamepadAction(action)
    }
}
