/*
 * Polls voice playback while the activity is playing: a script reads a window-level audio object,
 * and VoiceStatusCallback reposts this ticker.
 */
package com.melrevan.assistant.features.telegram

internal class VoiceStatusTicker(private val activity: ChatActivity) : Runnable {
    override fun run() {
        // Clearing isPlayingVoice ends the loop at the next tick.
        if (!activity.isPlayingVoice) return
        val statusJs = "(function(){ var a = window.__tgAudio; return a ? { currentTime: a.currentTime, duration: a.duration, ended: a.ended } : null; })()"
        TelegramSession.evalSync(statusJs, VoiceStatusCallback(activity, this))
    }
}
