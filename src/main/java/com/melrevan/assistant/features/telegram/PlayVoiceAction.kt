/*
 * Deferred action that asks the chat activity to play a message by its id, only if it is flagged
 * voice or audio.
 */
package com.melrevan.assistant.features.telegram

import org.json.JSONObject

internal class PlayVoiceAction(
    private val isVoice: Boolean,
    private val isAudio: Boolean,
    private val activity: ChatActivity,
    private val msg: JSONObject
) : () -> Unit {
    override fun invoke() {
        if (isVoice || isAudio) activity.playVoiceMessage(msg.optInt("id"))
    }
}
