/*
 * Shows the phone's contacts as a gamepad-navigable tile grid read aloud through Announcer, and
 * either dials the chosen contact or, in pick mode, returns its name and number to the caller.
 * onResume calls loadContacts, which checks READ_CONTACTS, reads the provider on a worker thread
 * and hands the list to showContacts on the UI thread. The Y button plays a beep and then starts
 * the system speech recognizer, whose top result filters allContacts by name; BACK clears that
 * filter before falling through to the base handling. The returningFromDictation and
 * askedForContacts flags decide whether a resume reloads the list.
 */
package com.melrevan.assistant.features.phone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.speech.RecognizerIntent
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
import kotlin.concurrent.thread

class ContactListActivity : GamepadActivity() {

    companion object {
        /**
         * A caller sets EXTRA_PICK_MODE to true to get the chosen contact back under
         * EXTRA_RESULT_NUMBER and EXTRA_RESULT_NAME instead of placing a call.
         */
        const val EXTRA_PICK_MODE = "pick_mode"
        const val EXTRA_RESULT_NUMBER = "result_number"
        const val EXTRA_RESULT_NAME = "result_name"

        private const val REQUEST_READ_CONTACTS = 2003
        private const val REQUEST_CALL_PHONE = 2004
        private const val REQUEST_RECORD_AUDIO = 2005
        /**
         * Gap between the beep and the recognizer launch, and also how long the ToneGenerator is
         * kept before release, so the 150 ms tone ends well inside it.
         */
        private const val MIC_START_DELAY_MS = 300L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Missing extra means false, so a plain launch dials on activation.
     */
    private val pickMode: Boolean by lazy { intent.getBooleanExtra(EXTRA_PICK_MODE, false) }
    private lateinit var grid: TileGridView

    override fun getTileGrid() = grid

    /**
     * allContacts holds the full provider list and is the only source that filtering reads;
     * shownContacts mirrors what the grid currently shows.
     */
    private var allContacts: List<Contact> = emptyList()
    private var shownContacts: List<Contact> = emptyList()
    /**
     * Chooses between the "nothing found" and "book empty" messages, and tells BACK whether there
     * is a filter to undo.
     */
    private var isFiltered: Boolean = false
    private var returningFromDictation = false
    private var askedForContacts = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply { addView(grid) })
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the recognizer: the result callback has already shown the filtered
        // list, so it is kept. Any other resume (a granted permission, a call) reloads the list.
        if (returningFromDictation) {
            returningFromDictation = false
            return
        }
        // The resume that the permission dialog causes asks no second time while the permission
        // is refused; the permission tile asks again.
        if (askedForContacts && !PermissionUtils.has(this, Manifest.permission.READ_CONTACTS)) return
        loadContacts()
    }

    private fun hasRecordAudioPermission(): Boolean =
        PermissionUtils.has(this, Manifest.permission.RECORD_AUDIO)

    fun loadContacts() {
        if (!PermissionUtils.has(this, Manifest.permission.READ_CONTACTS)) {
            Announcer.get(this).announce("Нет разрешения на контакты. Разрешите доступ в системном диалоге и повторите.")
            PermissionUtils.request(this, Manifest.permission.READ_CONTACTS, REQUEST_READ_CONTACTS)
            // Set after requesting, so the resume that follows the permission dialog does not ask
            // again while access is refused.
            askedForContacts = true
            grid.setItems(listOf(TileItem("permission", "Нет разрешения. Нажмите, чтобы попробовать снова.", onActivate = { loadContacts() })))
            return
        }

        Announcer.get(this).announce("Загрузка: Телефонная книга")
        grid.setItems(listOf(TileItem("loading", "Загрузка...", onActivate = {})))
        // The provider query runs off the main thread; every change to fields or the grid goes
        // back through runOnUiThread.
        thread {
            val result = try {
                readContacts()
            } catch (e: Exception) {
                runOnUiThread {
                    val msg = "Не удалось загрузить контакты. Причина: ${e.message ?: e.javaClass.simpleName}."
                    Announcer.get(this).announce(msg)
                    grid.setItems(listOf(TileItem("error", "$msg Нажмите, чтобы повторить.", onActivate = { loadContacts() })))
                }
                // Leaves the thread lambda so the success block below never runs after a failure.
                return@thread
            }
            runOnUiThread {
                allContacts = result
                // A reload always shows the unfiltered list, so BACK afterwards leaves normally.
                isFiltered = false
                showContacts(allContacts, announceHeader = true)
            }
        }
    }

    private fun readContacts(): List<Contact> {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        val result = ArrayList<Contact>()
        // Each row is one phone number, so a contact with two numbers yields two tiles; a null
        // cursor leaves the result empty and the empty-book tile is shown.
        contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection, null, null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
        )?.use { cursor ->
            val nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            // Both columns are in the projection, so neither index is -1.
            val numIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                val name = cursor.getString(nameIdx)
                val number = cursor.getString(numIdx)
                // Rows lacking either a name or a number are skipped.
                if (!name.isNullOrBlank() && !number.isNullOrBlank()) {
                    result.add(Contact(name, number))
                }
            }
        }
        return result
    }

    private fun showContacts(contacts: List<Contact>, announceHeader: Boolean) {
        shownContacts = contacts
        if (contacts.isEmpty()) {
            val msg = if (isFiltered) "Ничего не найдено." else "Телефонная книга пуста."
            Announcer.get(this).announce(msg)
            grid.setItems(listOf(TileItem("empty", msg, onActivate = {})))
            return
        }
        if (announceHeader) {
            val suffix = if (pickMode) " Выберите получателя." else ""
            Announcer.get(this).announce("Контактов: ${contacts.size}.$suffix")
        }
        // Tile ids are list positions, so after a filter the id "0" names a different contact than
        // in the full list; the spoken label reads the number through spokenPhoneNumber.
        grid.setItems(contacts.mapIndexed { index, contact ->
            TileItem(index.toString(), "${contact.name}: ${contact.number}", onActivate = { onContactActivated(contact) }, spokenLabel = "${contact.name}, ${spokenPhoneNumber(contact.number)}")
        })
        grid.focusFirstIfNone()
    }

    private fun onContactActivated(contact: Contact) {
        // Picking needs no call permission and ends the activity with the result.
        if (pickMode) {
            setResult(RESULT_OK,
                Intent().putExtra(EXTRA_RESULT_NUMBER, contact.number)
                    .putExtra(EXTRA_RESULT_NAME, contact.name))
            finish()
            return
        }
        if (!PermissionUtils.has(this, Manifest.permission.CALL_PHONE)) {
            Announcer.get(this).announce("Нет разрешения на звонки. Разрешите доступ в системном диалоге и повторите.")
            // The call is not retried after the request; the user activates the tile again.
            PermissionUtils.request(this, Manifest.permission.CALL_PHONE, REQUEST_CALL_PHONE)
            return
        }
        Announcer.get(this).announceBrief("Звоню ${contact.name}")
        // fromParts escapes characters such as # in the tel URI.
        startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", contact.number, null)))
    }

    // The Y button starts voice search over contact names.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            // Only the first down event starts recording, so holding Y does not relaunch; both
            // down and up return true, so Y never reaches the base dispatch.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) startRecording()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun startRecording() {
        if (!hasRecordAudioPermission()) {
            Announcer.get(this).announce("Нет разрешения на микрофон. Разрешите доступ в системном диалоге и повторите.")
            PermissionUtils.request(this, Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO)
            return
        }
        val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        }
        if (recognizerIntent.resolveActivity(packageManager) == null) {
            Announcer.get(this).announce("На этом устройстве нет приложения для распознавания речи.")
            return
        }
        // Silences current speech before the beep and recording.
        Announcer.get(this).stop()
        playBeep()
        mainHandler.postDelayed({
            // Set just before launching, inside the delayed runnable, so the onResume after the
            // recognizer returns skips the reload and keeps the filtered list.
            returningFromDictation = true
            dictateSpeech.launch(recognizerIntent)
        }, MIC_START_DELAY_MS)
    }

    private fun playBeep() {
        // Volume is 80 on ToneGenerator's 0 to 100 scale; startTone returns at once, so release is
        // deferred rather than done here.
        val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        mainHandler.postDelayed({ toneGen.release() }, MIC_START_DELAY_MS)
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires.
     */
    private val dictateSpeech = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val recognized = if (result.resultCode == Activity.RESULT_OK) {
            // Only the recognizer's first hypothesis is used; a cancelled or empty result is
            // announced as a failure and the list stays unchanged.
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        } else null
        if (recognized.isNullOrBlank()) {
            Announcer.get(this).announce("Не удалось распознать речь. Попробуйте ещё раз.")
        } else {
            isFiltered = true
            // Case-insensitive substring match always over the full list, so a new search replaces
            // the old one; for example "анна" matches both "Анна Петрова" and "Марианна".
            val filtered = allContacts.filter { it.name.contains(recognized, ignoreCase = true) }
            showContacts(filtered, announceHeader = true)
        }
    }

    override fun handleGamepadAction(action: GamepadAction) {
        // BACK on a filtered list restores all contacts and is consumed; any other action, or BACK
        // on the full list, goes to the base class.
        if (action == GamepadAction.BACK && isFiltered) {
            isFiltered = false
            showContacts(allContacts, announceHeader = true)
            return
        }
        super.handleGamepadAction(action)
    }

    private data class Contact(val name: String, val number: String)
}
