/*
 * Reads a recorded audio file, deletes it, Base64-encodes the bytes and posts a send to the
 * current peer on the main handler. SendPendingVoiceResult reports the outcome. If reading fails,
 * a spoken message is posted instead and nothing is sent.
 */
package com.melrevan.assistant.features.telegram

import android.util.Base64
import com.melrevan.assistant.core.tts.Announcer
import java.io.File

internal class SendPendingVoiceTask(
    private val file: File,
    private val activity: ChatActivity,
    private val durationSeconds: Int
) : () -> Unit {
    override fun invoke() {
        val bytes = try {
            file.readBytes()
        } catch (_: Exception) {
            null
        } finally {
            // The file is deleted after a successful read and after a failed one alike.
            file.delete()
        }
        if (bytes == null) {
            activity.mainHandler.post {
                Announcer.get(activity).announce("\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u043F\u0440\u043E\u0447\u0438\u0442\u0430\u0442\u044C \u0437\u0430\u043F\u0438\u0441\u0430\u043D\u043D\u044B\u0439 \u0444\u0430\u0439\u043B")
            }
            return
        }
        // NO_WRAP keeps the whole encoding on one line with no inserted newlines.
        val dataUrl = Base64.encodeToString(bytes, Base64.NO_WRAP)
        activity.mainHandler.post {
            TelegramSession.sendVoiceMessage(
                activity.peerId,
                dataUrl,
                durationSeconds,
                SendPendingVoiceResult(activity)
            )
        }
    }
}
