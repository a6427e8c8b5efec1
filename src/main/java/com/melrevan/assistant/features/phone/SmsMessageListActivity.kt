/*
 * Reads SMS from the system Telephony provider on a background thread, either every message or
 * only those with the read flag 0 as chosen by the mode extra, and shows them newest first as
 * tiles. Results return to the main thread, where onLoaded keeps them in currentMessages and
 * builds the tiles. Activating a tile swaps the grid for a yes/no reply prompt and holds the
 * message in pendingReply. While it is set, handleGamepadAction routes confirm and back to that
 * prompt. Confirming opens SmsComposeActivity with the sender preset, and cancelling rebuilds the
 * tiles from currentMessages without querying again.
 */
package com.melrevan.assistant.features.phone

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Telephony
import android.widget.FrameLayout
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.tts.spokenPhoneNumber
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import com.melrevan.assistant.core.util.PermissionUtils
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Lists SMS messages (all or only unread), newest first. Each tile shows
 * "<sender>: <message>, <date and time>" and opens a reply confirmation.
 */
class SmsMessageListActivity : GamepadActivity() {

    private lateinit var grid: TileGridView
    private lateinit var mode: SmsMessageListMode

    /**
     * Non-null exactly while the reply prompt is on screen; handleGamepadAction checks it to
     * decide whether the prompt or the base class handles input.
     */
    private var pendingReply: SmsMessage? = null
    private var askedForSms = false
    /**
     * Last loaded list, kept so the message tiles can be rebuilt after the reply prompt without
     * another provider query.
     */
    private var currentMessages: List<SmsMessage> = emptyList()

    override fun getTileGrid(): TileGridView = grid

    private data class SmsMessage(
        val address: String,
        val name: String?,
        val body: String,
        val dateMillis: Long,
        val unread: Boolean,
        val outgoing: Boolean,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * A missing extra falls back to ALL, but a string that matches no constant makes valueOf
         * throw IllegalArgumentException.
         */
        mode = SmsMessageListMode.valueOf(intent.getStringExtra(EXTRA_MODE) ?: SmsMessageListMode.ALL.name)

        grid = TileGridView(this)
        setContentView(FrameLayout(this).also { it.addView(grid) })
    }

    override fun onResume() {
        super.onResume()
        // The resume that the permission dialog causes asks no second time while the permission
        // is refused; the permission tile asks again.
        if (askedForSms && !PermissionUtils.has(this, Manifest.permission.READ_SMS)) return
        loadMessages()
    }

    private fun title(): String =
        if (mode == SmsMessageListMode.UNREAD) "Непрочитанные СМС" else "Все СМС"

    private fun loadMessages() {
        if (!PermissionUtils.has(this, Manifest.permission.READ_SMS)) {
            Announcer.get(this).announce("Нет разрешения на СМС. Разрешите доступ в системном диалоге и повторите.")
            PermissionUtils.request(this, Manifest.permission.READ_SMS, REQUEST_READ_SMS)
            // Set after the request, so the resume that follows the dialog sees it and leaves this
            // permission tile in place while access is still refused.
            askedForSms = true
            grid.setItems(
                listOf(
                    TileItem(
                        id = "permission",
                        label = "Нет разрешения. Нажмите, чтобы попробовать снова.",
                        onActivate = { loadMessages() },
                    ),
                ),
            )
            return
        }

        Announcer.get(this).announce("Загрузка: ${title()}")
        grid.setItems(listOf(TileItem("loading", "Загрузка...", {})))

        // The provider query and the per-message contact lookups run off the main thread. Both
        // outcomes are posted back with runOnUiThread, because the grid is a view and must be
        // changed on the main thread.
        thread {
            try {
                val messages = readMessages()
                runOnUiThread { onLoaded(messages) }
            } catch (e: Exception) {
                runOnUiThread {
                    // Exceptions without a message still give a reason, e.g. a SecurityException
                    // with no message yields "SecurityException".
                    val details = e.message ?: e.javaClass.simpleName
                    val message = "Не удалось загрузить СМС. Причина: $details."
                    Announcer.get(this).announce(message)
                    grid.setItems(
                        listOf(
                            TileItem(
                                id = "error",
                                label = "$message Нажмите, чтобы повторить.",
                                onActivate = { loadMessages() },
                            ),
                        ),
                    )
                }
            }
        }
    }

    private fun readMessages(): List<SmsMessage> {
        val unreadOnly = mode == SmsMessageListMode.UNREAD
        // In unread mode the query keeps only rows whose read column equals "0". The same column
        // read as 0 later marks a message unread in the other mode too.
        val selection = if (unreadOnly) "${Telephony.Sms.READ} = ?" else null
        val args = if (unreadOnly) arrayOf("0") else null
        val messages = mutableListOf<SmsMessage>()
        contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(
                Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE,
                Telephony.Sms.READ,
                Telephony.Sms.TYPE,
            ),
            selection,
            args,
            "${Telephony.Sms.DATE} DESC",
        )?.use { cursor ->
            val addressIndex = cursor.getColumnIndex(Telephony.Sms.ADDRESS)
            val bodyIndex = cursor.getColumnIndex(Telephony.Sms.BODY)
            val dateIndex = cursor.getColumnIndex(Telephony.Sms.DATE)
            val readIndex = cursor.getColumnIndex(Telephony.Sms.READ)
            val typeIndex = cursor.getColumnIndex(Telephony.Sms.TYPE)
            // With DATE DESC ordering the cap keeps the newest MAX_MESSAGES. Rows skipped for a
            // blank address do not count, so more cursor rows may be visited than messages kept.
            while (cursor.moveToNext() && messages.size < MAX_MESSAGES) {
                // Null or blank addresses skip the row, since a reply needs an address to send to.
                val address = cursor.getString(addressIndex)?.takeIf { it.isNotBlank() } ?: continue
                messages += SmsMessage(
                    address = address,
                    name = resolveContactName(address),
                    body = cursor.getString(bodyIndex).orEmpty(),
                    dateMillis = cursor.getLong(dateIndex),
                    unread = cursor.getInt(readIndex) == 0,
                    outgoing = cursor.getInt(typeIndex) == Telephony.Sms.MESSAGE_TYPE_SENT,
                )
            }
        }
        return messages
    }

    /**
     * Returns null when READ_CONTACTS is missing, no contact matches, the name is blank or the
     * lookup throws; callers then show the raw address.
     */
    private fun resolveContactName(address: String): String? {
        if (!PermissionUtils.has(this, Manifest.permission.READ_CONTACTS)) return null
        return try {
            // PhoneLookup matches the URI-encoded number against contacts, and only the first
            // row's display name is used.
            contentResolver.query(
                Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(address),
                ),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0)?.takeIf { it.isNotBlank() } else null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun onLoaded(messages: List<SmsMessage>) {
        // Stored even when empty, so a later cancel rebuilds an empty list rather than stale
        // tiles.
        currentMessages = messages
        if (messages.isEmpty()) {
            val text = "${title()}: пусто."
            Announcer.get(this).announce(text)
            grid.setItems(listOf(TileItem("empty", text, {})))
            return
        }
        Announcer.get(this).announce("${title()}: ${messages.size}")
        grid.setItems(buildTiles(messages))
        grid.focusFirstIfNone()
    }

    private fun buildTiles(messages: List<SmsMessage>): List<TileItem> =
        messages.mapIndexed { index, message ->
            val who = if (message.outgoing) "Я" else (message.name ?: message.address)
            val whoSpoken = if (message.outgoing) "Я" else (message.name ?: spokenPhoneNumber(message.address))
            val prefix = if (message.unread) "Непрочитано. " else ""
            // Day, month name in Russian and 24-hour time. There is no year.
            val whenText = DATE_TIME_FORMAT.format(message.dateMillis)
            TileItem(
                id = index.toString(),
                label = "$prefix$who: ${message.body}, $whenText",
                onActivate = { askToReply(message) },
                spokenLabel = "$prefix$whoSpoken: ${message.body}, $whenText",
            )
        }

    /**
     * The message is remembered here and the list tiles are replaced; only confirmReply or
     * cancelReply, or another gamepad action, clears it.
     */
    private fun askToReply(message: SmsMessage) {
        pendingReply = message
        Announcer.get(this).announce("Ответить на это сообщение? Крестик — да, кружок — нет.")
        grid.setItems(
            listOf(
                TileItem("reply_yes", "Ответить", { confirmReply() }),
                TileItem("reply_no", "Нет", { cancelReply() }),
            ),
        )
    }

    private fun confirmReply() {
        // Guards against a second activation after the prompt was already resolved.
        val message = pendingReply ?: return
        // Cleared before leaving, so on return onResume reloads the list instead of the prompt
        // staying active.
        pendingReply = null
        startActivity(
            Intent(this, SmsComposeActivity::class.java)
                .putExtra(SmsComposeActivity.EXTRA_PRESET_ADDRESS, message.address)
                .putExtra(SmsComposeActivity.EXTRA_PRESET_NAME, message.name),
        )
    }

    private fun cancelReply() {
        pendingReply = null
        Announcer.get(this).announce("Отменено")
        // Restores the list from memory, and focus handling is left to the grid.
        grid.setItems(buildTiles(currentMessages))
    }

    override fun handleGamepadAction(action: GamepadAction) {
        // While the prompt is up, ACTIVATE confirms and BACK cancels, whichever tile has focus.
        // Any other action drops the prompt, restores the message tiles, and is then passed on to
        // the base class so it acts on the list.
        if (pendingReply != null) {
            when (action) {
                GamepadAction.ACTIVATE -> { confirmReply(); return }
                GamepadAction.BACK -> { cancelReply(); return }
                else -> {
                    pendingReply = null
                    grid.setItems(buildTiles(currentMessages))
                }
            }
        }
        super.handleGamepadAction(action)
    }

    companion object {
        const val EXTRA_MODE = "mode"
        private const val REQUEST_READ_SMS = 3007
        /**
         * Upper bound on messages read, limiting contact lookups and tile count.
         */
        private const val MAX_MESSAGES = 200
        /**
         * A single shared formatter. buildTiles, its only user here, runs on the main thread.
         */
        private val DATE_TIME_FORMAT = SimpleDateFormat("d MMMM, HH:mm", Locale("ru"))
    }
}
