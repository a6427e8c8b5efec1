/*
 * Shows the device call log as a tile grid, filtered by the CallLogMode passed in the starting
 * Intent. Every onResume runs loadCalls. That method checks READ_CALL_LOG, shows a placeholder
 * tile, queries the provider on a worker thread and passes the rows to onLoaded on the main
 * thread, where they become tiles. Activating a call tile runs callBack, which needs CALL_PHONE
 * and then dials with ACTION_CALL. The askedForCallLog flag links onResume to the permission
 * request, so a refused dialog does not reopen itself on the resume it causes.
 */
package com.melrevan.assistant.features.phone

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.widget.FrameLayout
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
 * Lists calls from the call log (all or only missed), newest first. Each tile reads
 * "<name or number>, <type>, <date and time>" and calls the number back.
 */
class CallLogListActivity : GamepadActivity() {

    private lateinit var grid: TileGridView
    private lateinit var mode: CallLogMode
    /**
     * Becomes true once the permission dialog has been requested and is never cleared. From then
     * on, onResume reloads only while the permission is held.
     */
    private var askedForCallLog = false

    override fun getTileGrid(): TileGridView = grid

    /**
     * One call-log row as read on the worker thread. name is null when the cached name is null or
     * blank, and type holds a CallLog.Calls type constant.
     */
    private data class Call(
        val number: String,
        val name: String?,
        val type: Int,
        val dateMillis: Long,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to ALL.
        mode = CallLogMode.valueOf(intent.getStringExtra(EXTRA_MODE) ?: CallLogMode.ALL.name)

        grid = TileGridView(this)
        setContentView(FrameLayout(this).also { it.addView(grid) })
    }

    override fun onResume() {
        super.onResume()
        // The resume that the permission dialog causes asks no second time while the permission
        // is refused; the permission tile asks again.
        if (askedForCallLog && !PermissionUtils.has(this, Manifest.permission.READ_CALL_LOG)) return
        loadCalls()
    }

    private fun title(): String = if (mode == CallLogMode.MISSED) "Пропущенные" else "Последние"

    private fun loadCalls() {
        if (!PermissionUtils.has(this, Manifest.permission.READ_CALL_LOG)) {
            Announcer.get(this).announce("Нет разрешения на журнал звонков. Разрешите доступ в системном диалоге и повторите.")
            PermissionUtils.request(this, Manifest.permission.READ_CALL_LOG, REQUEST_READ_CALL_LOG)
            askedForCallLog = true
            // The only tile retries loadCalls, which requests the permission again if it is still
            // missing.
            grid.setItems(listOf(TileItem("permission", "Нет разрешения. Нажмите, чтобы попробовать снова.", { loadCalls() })))
            return
        }

        Announcer.get(this).announce("Загрузка: ${title()}")
        // The placeholder does nothing when activated; onLoaded or the error branch replaces it.
        grid.setItems(listOf(TileItem("loading", "Загрузка...", {})))

        // The query runs off the main thread. Only the runOnUiThread blocks touch the grid.
        thread {
            try {
                val calls = readCalls()
                runOnUiThread { onLoaded(calls) }
            } catch (e: Exception) {
                runOnUiThread {
                    // An exception with no message is reported by its class name, for example
                    // "Причина: SecurityException.".
                    val message = "Не удалось загрузить журнал звонков. Причина: ${e.message ?: e.javaClass.simpleName}."
                    Announcer.get(this).announce(message)
                    grid.setItems(listOf(TileItem("error", "$message Нажмите, чтобы повторить.", { loadCalls() })))
                }
            }
        }
    }

    private fun readCalls(): List<Call> {
        val missedOnly = mode == CallLogMode.MISSED
        // In MISSED mode only rows whose TYPE equals MISSED_TYPE are kept, passed as a bound
        // argument. In ALL mode both selection and args are null, so every row matches.
        val selection = if (missedOnly) "${CallLog.Calls.TYPE} = ?" else null
        val args = if (missedOnly) arrayOf(CallLog.Calls.MISSED_TYPE.toString()) else null
        val calls = mutableListOf<Call>()
        contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE),
            selection,
            args,
            "${CallLog.Calls.DATE} DESC",
        )?.use { cursor ->
            val numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER)
            val nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
            val typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE)
            val dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE)
            // Only the MAX_CALLS most recent matching calls are listed.
            while (cursor.moveToNext() && calls.size < MAX_CALLS) {
                // A hidden or blank number cannot be called back, so the row is skipped.
                val number = cursor.getString(numberIndex)?.takeIf { it.isNotBlank() } ?: continue
                // Rows with a null or blank number were skipped just above and do not count toward
                // MAX_CALLS. Up to 200 callable rows are kept even if hidden numbers come first.
                calls += Call(
                    number = number,
                    name = cursor.getString(nameIndex)?.takeIf { it.isNotBlank() },
                    type = cursor.getInt(typeIndex),
                    dateMillis = cursor.getLong(dateIndex),
                )
            }
        }
        // A null cursor from the query leaves this list empty, which onLoaded announces as empty.
        return calls
    }

    private fun onLoaded(calls: List<Call>) {
        if (calls.isEmpty()) {
            val text = "${title()}: пусто."
            Announcer.get(this).announce(text)
            grid.setItems(listOf(TileItem("empty", text, {})))
            return
        }
        // Announces the title and the count, for example "Пропущенные: 3".
        Announcer.get(this).announce("${title()}: ${calls.size}")
        grid.setItems(calls.mapIndexed { index, call ->
            val typeText = typeText(call.type)
            val whenText = DATE_TIME_FORMAT.format(call.dateMillis)
            // The tile id is the list position. The screen shows the raw number, for example
            // "+79991234567, входящий, 5 марта, 14:07", while spokenLabel reads the number through
            // spokenPhoneNumber.
            TileItem(
                id = index.toString(),
                label = "${call.name ?: call.number}, $typeText, $whenText",
                onActivate = { callBack(call) },
                spokenLabel = "${call.name ?: spokenPhoneNumber(call.number)}, $typeText, $whenText",
            )
        })
        grid.focusFirstIfNone()
    }

    /**
     * Any type value not listed here, such as a voicemail or blocked row, is read as the generic
     * "звонок".
     */
    private fun typeText(type: Int): String = when (type) {
        CallLog.Calls.INCOMING_TYPE -> "входящий"
        CallLog.Calls.OUTGOING_TYPE -> "исходящий"
        CallLog.Calls.MISSED_TYPE -> "пропущенный"
        CallLog.Calls.REJECTED_TYPE -> "отклонённый"
        else -> "звонок"
    }

    /**
     * Unlike loadCalls, this sets no flag and shows no retry tile. After granting the permission,
     * the user activates the call tile again.
     */
    private fun callBack(call: Call) {
        if (!PermissionUtils.has(this, Manifest.permission.CALL_PHONE)) {
            Announcer.get(this).announce("Нет разрешения на звонки. Разрешите доступ в системном диалоге и повторите.")
            PermissionUtils.request(this, Manifest.permission.CALL_PHONE, REQUEST_CALL_PHONE)
            return
        }
        Announcer.get(this).announceBrief("Звоню ${call.name ?: spokenPhoneNumber(call.number)}")
        // ACTION_CALL dials at once without a dialer confirmation step, which is why CALL_PHONE is
        // checked first.
        startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", call.number, null)))
    }

    companion object {
        const val EXTRA_MODE = "mode"
        private const val REQUEST_READ_CALL_LOG = 2008
        private const val REQUEST_CALL_PHONE = 2009
        private const val MAX_CALLS = 200
        /** Output looks like "5 марта, 14:07"; used on the main thread only. */
        private val DATE_TIME_FORMAT = SimpleDateFormat("d MMMM, HH:mm", Locale("ru"))
    }
}
