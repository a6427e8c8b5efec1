/*
 * Handles one playback-status poll. A null or ended status clears the playing and paused flags and
 * the status text, updates the controls and resets the audio route. Otherwise it shows "prefix
 * position / total" and schedules the next poll in 500 ms.
 */
package com.melrevan.assistant.features.telegram

import org.json.JSONObject

internal class VoiceStatusCallback(
    private val activity: ChatActivity,
    private val ticker: VoiceStatusTicker
) : (JSONObject?) -> Unit {
    override fun invoke(status: JSONObject?) {
        if (status == null || status.optBoolean("ended")) {
            activity.isPlayingVoice = false
            activity.isPaused = false
            activity.statusView.text = ""
            activity.updatePlaybackControlsVisibility()
            activity.resetAudioRouteToNormal()
            return
        }
        val prefix = if (activity.isPaused) "\u041F\u0430\u0443\u0437\u0430" else "\u0418\u0433\u0440\u0430\u0435\u0442"
        // Fractions are truncated, so 12.9 becomes 12; a missing field reads as NaN, which toInt
        // turns into 0.
        val position = activity.formatDuration(status.optDouble("currentTime").toInt())
        val total = activity.formatDuration(status.optDouble("duration").toInt())
        activity.statusView.text = "$prefix $position / $total"
        activity.mainHandler.postDelayed(ticker, 500)
    }
}
