package com.melrevan.assistant.features.telegram

import org.json.JSONObject

internal object StopPlaybackCallback : (JSONObject?) -> Unit {
    override fun invoke(response: JSONObject?) {}
}
