/*
 * Handles the reply to sending a recorded voice message. On success it speaks a short confirmation
 * and reloads the chat's messages; on failure it passes the raw reply to the activity's recording
 * diagnostic.
 */
package com.melrevan.assistant.features.telegram

import com.melrevan.assistant.core.tts.Announcer
import org.json.JSONObject

internal class SendPendingVoiceResult(private val activity: ChatActivity) : (JSONObject?) -> Unit {
    override fun invoke(response: JSONObject?) {
        val result = response?.optJSONObject("result")
        // Both the outer ok flag and result.success must be true; a null reply fails both checks.
        if (response?.optBoolean("ok") == true && result?.optBoolean("success") == true) {
            Announcer.get(activity).announceBrief("\u0413\u043E\u043B\u043E\u0441\u043E\u0432\u043E\u0435 \u0441\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u0435 \u043E\u0442\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u043E")
            activity.loadMessages(true)
        } else {
            activity.showRecordingDiagnostic("\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u043E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u0433\u043E\u043B\u043E\u0441\u043E\u0432\u043E\u0435", response)
        }
    }
}
