/*
 * Speaks one message's time and read state from a JSON reply, as "time. status.", through the
 * app's Announcer.
 */
package com.melrevan.assistant.features.telegram

import com.melrevan.assistant.core.tts.Announcer
import java.util.Date
import org.json.JSONObject

internal class AnnounceMessageInfoCallback(
    private val isOutgoing: Boolean,
    private val activity: ChatActivity
) : (JSONObject?) -> Unit {
    override fun invoke(response: JSONObject?) {
        val result = response?.optJSONObject("result")
        // A missing reply, result or date yields 0, which selects the fixed fallback phrase
        // instead of formatting the epoch.
        val unixDate = result?.optLong("date") ?: 0L
        val formattedTime = if (unixDate <= 0) "\u0432\u0440\u0435\u043C\u044F \u043D\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043D\u043E" else ChatActivity.MESSAGE_DATE_TIME_FORMAT.format(
            Date(unixDate * 1000)
        )
        val statusText = if (isOutgoing) {
            // Without a result, an outgoing message counts as unread.
            val isUnread = result?.optBoolean("isUnread") ?: true
            if (isUnread) "\u0434\u043E\u0441\u0442\u0430\u0432\u043B\u0435\u043D\u043E, \u043D\u0435 \u043F\u0440\u043E\u0447\u0438\u0442\u0430\u043D\u043E" else "\u043F\u0440\u043E\u0447\u0438\u0442\u0430\u043D\u043E"
        } else {
            "\u0432\u0445\u043E\u0434\u044F\u0449\u0435\u0435 \u0441\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u0435"
        }
        Announcer.get(activity).announce("$formattedTime. $statusText.")
    }
}
