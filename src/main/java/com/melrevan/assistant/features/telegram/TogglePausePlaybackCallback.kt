package com.melrevan.assistant.features.telegram

import org.json.JSONObject

internal object TogglePausePlaybackCallback : (JSONObject?) -> Unit {
    override fun invoke(response: JSONObject?) {}
}
