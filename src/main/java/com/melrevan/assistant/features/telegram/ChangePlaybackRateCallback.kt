/*
 * Singleton reply handler for playback-rate requests that takes no action.
 */
package com.melrevan.assistant.features.telegram

import org.json.JSONObject

internal object ChangePlaybackRateCallback : (JSONObject?) -> Unit {
    override fun invoke(response: JSONObject?) {
        // Reply is ignored
    }
}
