/*
 * A gamepad- and touch-driven phone keypad that either places a call or, when started in pick
 * mode, returns the entered number to its caller. Typed characters collect in a StringBuilder that
 * is mirrored on a display TextView. The D-pad moves a highlighted cursor over buttons built from
 * the same rows list that runs their actions. Pressing Y starts speech recognition, and a
 * recognized number is held as pending on a confirmation panel that replaces the keypad. Both the
 * typed path and the dictated path end in finishWithNumber, and most state changes are spoken
 * through Announcer.
 */
package com.melrevan.assistant.features.phone

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.tts.spokenPhoneNumber
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.util.PermissionUtils

class DialerActivity : GamepadActivity() {

    /**
     * Pairs a button label with the action run both when the button is tapped and when it is
     * activated from the gamepad.
     */
    private data class Key(val label: String, val action: () -> Unit)

    /**
     * Lazy, so the extra is read on first use while the activity is running; a missing extra means
     * call mode.
     */
    private val pickMode: Boolean by lazy { intent.getBooleanExtra(EXTRA_PICK_MODE, false) }
    /**
     * Shared by the last keypad row and the confirm button, so both show the same verb for the
     * current mode.
     */
    private val finishKeyLabel: String by lazy { if (pickMode) "Готово" else "Позвонить" }

    /**
     * Typed characters, including * and #; this is the only source for the display, the read-back
     * and the number that is passed on.
     */
    private val currentDigits = StringBuilder()
    /**
     * Non-null exactly while the confirmation panel is in use; handleGamepadAction and onResume
     * check it to decide whether buttons serve the panel or the keypad.
     */
    private var pendingDictatedNumber: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set just before the recognizer launches, so the next onResume skips its spoken introduction
     * and leaves the announcement to the result callback.
     */
    private var returningFromDictation = false

    private lateinit var numberDisplay: TextView
    private lateinit var keypadContainer: LinearLayout
    private lateinit var confirmContainer: LinearLayout
    private lateinit var confirmMessage: TextView
    private lateinit var confirmCallButton: Button

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the activity reaches the started state.
     */
    private val dictateSpeech =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val spoken = if (result.resultCode == RESULT_OK) {
                // Only the first recognition hypothesis is used.
                result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            } else null
            // A cancelled or empty result becomes an empty string, which onDictationRecognized
            // reports as not recognized.
            onDictationRecognized(spoken.orEmpty())
        }

    /**
     * Row and column indices here match those of keyButtons, so selectedRow and selectedCol
     * address both; rows 0–3 hold three keys and row 4 holds two.
     */
    private val keypadRows: List<List<Key>> by lazy {
        listOf(
            listOf(Key("1") { appendDigit("1") }, Key("2") { appendDigit("2") }, Key("3") { appendDigit("3") }),
            listOf(Key("4") { appendDigit("4") }, Key("5") { appendDigit("5") }, Key("6") { appendDigit("6") }),
            listOf(Key("7") { appendDigit("7") }, Key("8") { appendDigit("8") }, Key("9") { appendDigit("9") }),
            listOf(Key("*") { appendDigit("*") }, Key("0") { appendDigit("0") }, Key("#") { appendDigit("#") }),
            listOf(Key("Стереть") { eraseDigit() }, Key(finishKeyLabel) { attemptCallCurrentNumber() })
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val displayBackground = 0xFF121212.toInt()

        numberDisplay = TextView(this).apply {
            text = PLACEHOLDER_TEXT
            textSize = 28f
            setTextColor(Color.WHITE)
            setBackgroundColor(displayBackground)
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(24), dp(16), dp(24))
            // Tapping the display reads the number back, just as R1 does.
            setOnClickListener { readBackNumber() }
        }

        keypadContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        keypadRows.forEachIndexed { rowIndex, row ->
            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            val rowButtons = mutableListOf<Button>()
            row.forEachIndexed { colIndex, key ->
                val btn = Button(this)
                btn.text = key.label
                btn.textSize = 22f
                // Tapping also moves the gamepad cursor to this key, so a later D-pad move starts
                // from the tapped button.
                btn.setOnClickListener {
                    selectedRow = rowIndex
                    selectedCol = colIndex
                    updateSelectionHighlight()
                    key.action()
                }
                // Zero width with weight 1 gives the buttons in a row equal widths.
                rowLayout.addView(btn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                rowButtons.add(btn)
            }
            // Added in row order, so that keyButtons[r][c] is the view for keypadRows[r][c].
            keyButtons.add(rowButtons)
            keypadContainer.addView(rowLayout, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        confirmMessage = TextView(this).apply {
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(16), dp(16), dp(16))
            // Tapping the prompt repeats it, just as R1 does while the panel is shown.
            setOnClickListener { repeatDictatedPrompt() }
        }
        confirmCallButton = Button(this).apply {
            text = finishKeyLabel
            setOnClickListener { confirmDictatedCall() }
        }
        val confirmCancelButton = Button(this).apply {
            text = "Отменить"
            setOnClickListener { cancelDictatedCall() }
        }
        confirmContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(confirmMessage)
            addView(confirmCallButton)
            addView(confirmCancelButton)
            // Stays hidden until a dictation is recognized.
            visibility = View.GONE
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(numberDisplay)
            addView(keypadContainer)
            addView(confirmContainer)
        }
        setContentView(root)
        // Paints the initial highlight on row 0, column 0, the "1" key.
        updateSelectionHighlight()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the speech recognizer: the result callback handles the announcement.
        if (returningFromDictation) {
            returningFromDictation = false
            return
        }
        // If the user left while a dictation was pending, the confirmation prompt is spoken again
        // on return instead of the keypad introduction.
        if (pendingDictatedNumber != null) {
            repeatDictatedPrompt()
        } else {
            val prefix = if (pickMode) "Ввод номера получателя." else "Набор номера."
            Announcer.get(this).announce(
                "$prefix Треугольник — продиктовать номер, R1 — прочитать набранное."
            )
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Filled in onCreate; each entry holds one row of Button views, in the same order as
     * keypadRows.
     */
    private val keyButtons = mutableListOf<List<Button>>()
    private var selectedRow = 0
    private var selectedCol = 0

    private fun updateSelectionHighlight() {
        for (r in keyButtons.indices) {
            for (c in keyButtons[r].indices) {
                keyButtons[r][c].setBackgroundColor(
                    if (r == selectedRow && c == selectedCol) COLOR_FOCUSED else COLOR_UNFOCUSED
                )
            }
        }
    }

    /**
     * Rows are applied first and columns second, and hitting an edge returns early with a brief
     * "конец" or "начало" and no highlight change. For example, pressing down from "#" (row 3,
     * column 2) goes to row 4, and the column is clamped to 1, the finish key; pressing down again
     * keeps row 4, so only "конец" is spoken.
     */
    private fun moveSelection(deltaRow: Int, deltaCol: Int) {
        if (deltaRow != 0) {
            val newRow = (selectedRow + deltaRow).coerceIn(0, keypadRows.size - 1)
            if (newRow == selectedRow) {
                Announcer.get(this).announceBrief(if (deltaRow >= 0) "конец" else "начало")
                return
            }
            selectedRow = newRow
            selectedCol = selectedCol.coerceIn(0, keypadRows[selectedRow].size - 1)
        }
        if (deltaCol != 0) {
            val newCol = (selectedCol + deltaCol).coerceIn(0, keypadRows[selectedRow].size - 1)
            if (newCol == selectedCol) {
                Announcer.get(this).announceBrief(if (deltaCol >= 0) "конец" else "начало")
                return
            }
            selectedCol = newCol
        }
        updateSelectionHighlight()
        Announcer.get(this).announce(keypadRows[selectedRow][selectedCol].label)
    }

    private fun activateSelection() {
        // Runs the same action as a tap; the selection is already on this key, so no highlight
        // update is needed.
        keypadRows[selectedRow][selectedCol].action()
    }

    internal fun appendDigit(digit: String) {
        currentDigits.append(digit)
        numberDisplay.text = currentDigits.toString()
        Announcer.get(this).announceBrief(digit)
    }

    internal fun eraseDigit() {
        // Erasing on an empty number only announces "Пусто" and changes nothing.
        if (currentDigits.isEmpty()) {
            Announcer.get(this).announceBrief("Пусто")
            return
        }
        currentDigits.deleteCharAt(currentDigits.length - 1)
        // Removing the last character brings back the placeholder text.
        numberDisplay.text = currentDigits.toString().ifBlank { PLACEHOLDER_TEXT }
        Announcer.get(this).announceBrief("Стёрто")
    }

    internal fun attemptCallCurrentNumber() {
        val number = currentDigits.toString()
        // A blank number never reaches finishWithNumber, so neither a call nor a result happens.
        if (number.isBlank()) {
            Announcer.get(this).announce("Наберите номер")
            return
        }
        finishWithNumber(number)
    }

    private fun finishWithNumber(number: String) {
        if (pickMode) {
            // In pick mode the caller receives the number under EXTRA_RESULT_NUMBER together with
            // RESULT_OK.
            setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT_NUMBER, number))
            finish()
        } else if (placeCall(number)) {
            // Cleared only once a call is placed; without the call permission the digits stay for a
            // retry.
            currentDigits.setLength(0)
            numberDisplay.text = PLACEHOLDER_TEXT
        }
    }

    private fun readBackNumber() {
        if (currentDigits.isEmpty()) {
            Announcer.get(this).announce("Ничего не набрано")
            return
        }
        Announcer.get(this).announce(spacedDigits(currentDigits.toString()))
    }

    /**
     * Separates every character so speech reads "12#" as "1 2 #" rather than as one number.
     */
    private fun spacedDigits(digits: String): String = digits.toCharArray().joinToString(" ")

    private fun placeCall(number: String): Boolean {
        if (!PermissionUtils.has(this, Manifest.permission.CALL_PHONE)) {
            Announcer.get(this).announce(
                "Нет разрешения на звонки. Разрешите доступ в системном диалоге и повторите."
            )
            // Returning false keeps the digits, so after granting access the user presses the
            // finish key again.
            PermissionUtils.request(this, Manifest.permission.CALL_PHONE, REQUEST_CALL_PHONE)
            return false
        }
        Announcer.get(this).announceBrief("Звоню")
        val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null))
        startActivity(intent)
        return true
    }

    private fun showKeypad() {
        confirmContainer.visibility = View.GONE
        numberDisplay.visibility = View.VISIBLE
        keypadContainer.visibility = View.VISIBLE
    }

    private fun showConfirm(digits: String) {
        numberDisplay.visibility = View.GONE
        keypadContainer.visibility = View.GONE
        confirmContainer.visibility = View.VISIBLE
        confirmMessage.text = if (pickMode) {
            "Использовать номер ${spokenPhoneNumber(digits)}?"
        } else {
            "Позвонить на номер ${spokenPhoneNumber(digits)}?"
        }
    }

    private fun hasRecordAudioPermission(): Boolean =
        PermissionUtils.has(this, Manifest.permission.RECORD_AUDIO)

    // The Y (triangle) button starts voice dictation of a number.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Y is consumed on both down and up, but only the first down event (repeatCount 0) starts
        // dictation, so holding the button does not launch it again.
        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) startDictating()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun startDictating() {
        if (!hasRecordAudioPermission()) {
            Announcer.get(this).announce(
                "Нет разрешения на микрофон. Разрешите доступ в системном диалоге и повторите."
            )
            PermissionUtils.request(this, Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO)
            return
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // A fixed Russian locale matches the language of the spoken prompts.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        }
        // resolveActivity returns null when no installed app handles speech recognition.
        if (intent.resolveActivity(packageManager) == null) {
            Announcer.get(this).announce("На этом устройстве нет приложения для распознавания речи.")
            return
        }
        // Current speech is stopped and a beep is played; the launch waits MIC_START_DELAY_MS (300
        // ms), longer than the 150 ms tone.
        Announcer.get(this).stop()
        playBeep()
        mainHandler.postDelayed({
            returningFromDictation = true
            dictateSpeech.launch(intent)
        }, MIC_START_DELAY_MS)
    }

    private fun onDictationRecognized(raw: String) {
        // Only digits and '+' are kept, so "+7 912 345-67-89" becomes "+79123456789"; '*' and '#'
        // can only be typed.
        val digits = raw.filter { it.isDigit() || it == '+' }
        // An input with no digits filters down to an empty string, which is reported here, and no
        // pending number is set.
        if (digits.isBlank()) {
            Announcer.get(this).announce("Не удалось распознать номер. Попробуйте ещё раз.")
            return
        }
        pendingDictatedNumber = digits
        showConfirm(digits)
        repeatDictatedPrompt()
    }

    private fun repeatDictatedPrompt() {
        val digits = pendingDictatedNumber ?: return
        val verb = if (pickMode) "Использовать его" else "Позвонить"
        Announcer.get(this).announce(
            "Вы продиктовали номер: ${spokenPhoneNumber(digits)}. $verb? Крестик — да, кружок — отменить, R1 — повторить."
        )
    }

    private fun confirmDictatedCall() {
        // Returns if nothing is pending, for example when the confirm action fires twice.
        val digits = pendingDictatedNumber ?: return
        pendingDictatedNumber = null
        // The dictated number replaces the typed digits, so it stays on the keypad if no call is
        // placed.
        currentDigits.setLength(0)
        currentDigits.append(digits)
        numberDisplay.text = digits
        // The pending number was cleared above, so the panel no longer claims gamepad input, even
        // if placeCall fails for lack of permission.
        finishWithNumber(digits)
        // In pick mode the activity has already finished, so the keypad is restored only in call
        // mode.
        if (!pickMode) showKeypad()
    }

    private fun cancelDictatedCall() {
        pendingDictatedNumber = null
        Announcer.get(this).announce("Отменено")
        showKeypad()
    }

    private fun playBeep() {
        // Volume 80 on ToneGenerator's 0–100 scale, played on the music stream.
        val tone = android.media.ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80)
        tone.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 150)
        // The generator is released after the same 300 ms delay, once the 150 ms tone has ended.
        mainHandler.postDelayed({ tone.release() }, MIC_START_DELAY_MS)
    }

    override fun handleGamepadAction(action: GamepadAction) {
        // While a dictation is pending, ACTIVATE, BACK and R1 serve the panel. Any other action
        // drops the pending number and restores the keypad, then falls through, so a D-pad press
        // also moves the selection.
        if (pendingDictatedNumber != null) {
            when (action) {
                GamepadAction.ACTIVATE -> { confirmDictatedCall(); return }
                GamepadAction.BACK -> { cancelDictatedCall(); return }
                GamepadAction.R1 -> { repeatDictatedPrompt(); return }
                else -> {
                    pendingDictatedNumber = null
                    showKeypad()
                }
            }
        }
        when (action) {
            GamepadAction.ACTIVATE -> activateSelection()
            GamepadAction.R1 -> readBackNumber()
            GamepadAction.NAVIGATE_UP -> moveSelection(-1, 0)
            GamepadAction.NAVIGATE_DOWN -> moveSelection(1, 0)
            GamepadAction.NAVIGATE_LEFT -> moveSelection(0, -1)
            GamepadAction.NAVIGATE_RIGHT -> moveSelection(0, 1)
            else -> super.handleGamepadAction(action)
        }
    }

    companion object {
        /**
         * Public keys that callers use to request pick mode and to read the returned number.
         */
        const val EXTRA_PICK_MODE = "pick_mode"
        const val EXTRA_RESULT_NUMBER = "result_number"

        private const val COLOR_FOCUSED = 0xFF37474F.toInt()
        private const val COLOR_UNFOCUSED = 0xFF263238.toInt()
        private const val PLACEHOLDER_TEXT = "Номер не набран"
        /**
         * Request codes passed to PermissionUtils.request for the call and microphone permissions.
         */
        private const val REQUEST_CALL_PHONE = 2006
        private const val REQUEST_RECORD_AUDIO = 2007
        private const val MIC_START_DELAY_MS = 300L
    }
}
