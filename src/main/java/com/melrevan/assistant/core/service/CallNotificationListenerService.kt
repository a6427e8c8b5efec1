package com.melrevan.assistant.core.service

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.tts.spokenPhoneNumber
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Listens for incoming and ongoing call notifications posted by other apps, announces
 * the caller and exposes the answer, decline and hang-up intents.
 */
class CallNotificationListenerService : NotificationListenerService() {

    private val mainHandler = Handler(Looper.getMainLooper())

    private var connected = false

    // Last telephony call state; CALL_STATE_IDLE until the first callback.
    private var lastTelephonyState = TelephonyManager.CALL_STATE_IDLE

    private val repeatAnnounce = object : Runnable {
        override fun run() {
            // Every repeat tick re-validates from the live active notifications. If the
            // call ended, current is cleared and this stops without re-announcing.
            validateState()
            val call = current ?: return
            Announcer.get(applicationContext).announce(
                "Звонит ${call.callerName}. Крестик — ответить, кружок — отклонить.",
            )
            mainHandler.postDelayed(this, REPEAT_INTERVAL_MS)
        }
    }

    private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    // Polls for a ringtone that keeps playing while no call is going on: silences it and
    // stops once a call is active or the ringtone has stopped.
    private val stuckRingWatcher = object : Runnable {
        override fun run() {
            if (isAnyCallGoingOn()) {
                // Call is active now — our mute must not outlive it.
                unmuteRingIfWeMuted()
                return
            }
            if (!isRingtonePlaying()) {
                // Tone stopped by itself — stop watching.
                unmuteRingIfWeMuted()
                return
            }
            if (!isRingMutedByUs()) {
                // Ringtone still playing with no call going on — silence it.
                silenceStuckRingtone(announce = true)
            }
            mainHandler.postDelayed(this, STUCK_RING_CHECK_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instance == this) instance = null
    }

    // A ring mute left over from a previous run is undone on connect.
    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = true
        unmuteRingIfWeMuted()
        // Watch the telephony call state.
        registerCallStateListener()
        // Pick up calls already in progress before we connected.
        validateState()
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        connected = false
        // validateState can no longer see the ringing call end or expire: stop tracking it.
        current = null
        mainHandler.removeCallbacks(repeatAnnounce)
        unregisterCallStateListener()
    }

    /**
     * Sync [current]/[activeCall] with the currently-live notifications.
     *
     * Also called from the periodic repeatAnnounce tick, so `current` is not left stale
     * if an onNotificationRemoved callback was missed.
     */
    fun validateState() {
        if (!connected) return
        val live = try {
            activeNotifications
        } catch (_: Exception) {
            return
        } ?: return

        current?.let { call ->
            val found = live.firstOrNull { it.key == call.key }
            val expired = System.currentTimeMillis() - call.startedAt > MAX_RINGING_MS
            if (found == null || !isRinging(found) || expired) {
                clearRinging()
            }
        }
        activeCall?.let { call ->
            if (live.none { it.key == call.key }) {
                activeCall = null
            }
        }

        if (activeCall == null) {
            // Pick up an ongoing Telegram call that has a hang-up action.
            for (sbn in live) {
                findHangUpAction(sbn)?.let { action ->
                    activeCall = ActiveCall(sbn.key, action.actionIntent)
                    return
                }
            }
        }
    }

    private fun clearRinging() {
        val wasTelegram = current?.isTelegram == true
        current = null
        mainHandler.removeCallbacks(repeatAnnounce)
        // A Telegram ringtone can keep playing after its call is cleared; let the watcher check it.
        if (wasTelegram) {
            mainHandler.removeCallbacks(stuckRingWatcher)
            mainHandler.postDelayed(stuckRingWatcher, STUCK_RING_CHECK_MS)
        }
    }

    // A call counts as going on while a ringing or active call is tracked, telephony is not
    // idle, or the audio mode is ringtone or in-call.
    private fun isAnyCallGoingOn(): Boolean {
        if (current != null || activeCall != null) return true
        if (lastTelephonyState != TelephonyManager.CALL_STATE_IDLE) return true
        val mode = audioManager.mode
        return mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL
    }

    // True if any active playback uses the ringtone usage.
    private fun isRingtonePlaying(): Boolean {
        val configs = try {
            audioManager.activePlaybackConfigurations
        } catch (_: Exception) {
            return false
        }
        val usages = configs.map { it.audioAttributes.usage }
        val mode = audioManager.mode
        Log.d(TAG, "playback usages: $usages, audio mode=$mode")
        return AudioAttributes.USAGE_NOTIFICATION_RINGTONE in usages
    }

    // Set once a decline was sent for a stuck ringtone; cleared with the ring mute.
    private var stuckRingDeclined = false

    /**
     * Silence a ringtone that keeps playing while no call is going on: first through the
     * decline/hang-up intent of a Telegram notification, otherwise (or if it still plays after
     * that decline) by muting the ring stream and remembering that we did.
     * @return true if the ringtone was declined or muted.
     */
    fun silenceStuckRingtone(announce: Boolean): Boolean {
        if (isAnyCallGoingOn() || !isRingtonePlaying()) {
            return false
        }
        val lingering = if (stuckRingDeclined) emptyList() else try {
            activeNotifications.orEmpty().filter { isTelegram(it) }
        } catch (_: Exception) {
            emptyList()
        }
        for (sbn in lingering) {
            val extras = sbn.notification.extras
            val declineIntent = pendingIntentExtra(extras, Notification.EXTRA_DECLINE_INTENT)
                ?: sbn.notification.actions
                    ?.find { actionTitleMatches(it.title, DECLINE_ACTION_LABELS + HANGUP_ACTION_LABELS) }
                    ?.actionIntent
            val decline = declineIntent ?: continue
            try {
                decline.send()
                stuckRingDeclined = true
                if (announce) {
                    Announcer.get(applicationContext)
                        .announceBrief("Мелодия звонка Телеграма остановлена")
                }
                mainHandler.removeCallbacks(stuckRingWatcher)
                mainHandler.postDelayed(stuckRingWatcher, STUCK_RING_CHECK_MS)
                return true
            } catch (_: PendingIntent.CanceledException) {
                // Intent no longer valid — try the next notification or the mute below.
            }
        }
        // No usable intent — mute the ring stream and mark it so it is unmuted later.
        return try {
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0,
            )
            setRingMutedByUs(true)
            if (announce) {
                Announcer.get(applicationContext)
                    .announceBrief("Мелодия звонка Телеграма не остановилась, выключаю её звук")
            }
            mainHandler.removeCallbacks(stuckRingWatcher)
            mainHandler.postDelayed(stuckRingWatcher, STUCK_RING_CHECK_MS)
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "cannot mute ring stream", e)
            Announcer.get(applicationContext)
                .announce("Мелодия звонка Телеграма не остановилась, и выключить её не удалось")
            false
        }
    }

    private val prefs by lazy { getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    private fun isRingMutedByUs(): Boolean = prefs.getBoolean(PREF_RING_MUTED, false)

    private fun setRingMutedByUs(muted: Boolean) {
        prefs.edit().putBoolean(PREF_RING_MUTED, muted).apply()
    }

    // Undo a ring-stream mute that this service applied, and forget a stuck-ringtone decline.
    private fun unmuteRingIfWeMuted() {
        stuckRingDeclined = false
        if (!isRingMutedByUs()) return
        try {
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0,
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "cannot unmute ring stream", e)
        }
        // Clear the flag even on SecurityException.
        setRingMutedByUs(false)
    }

    // A call-category notification that is ongoing, a foreground-service one, or has a
    // full-screen intent.
    private fun isRinging(sbn: StatusBarNotification): Boolean {
        val notification = sbn.notification
        if (notification.category != Notification.CATEGORY_CALL) return false
        val isOngoing = notification.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_FOREGROUND_SERVICE) != 0
        return isOngoing || notification.fullScreenIntent != null // CALL category already checked above
    }

    private fun isTelegram(sbn: StatusBarNotification): Boolean =
        sbn.packageName.startsWith("org.telegram")

    // Hang-up action of a non-ringing Telegram call notification.
    private fun findHangUpAction(sbn: StatusBarNotification): Notification.Action? {
        if (!isTelegram(sbn)) return null
        if (isRinging(sbn)) return null
        return sbn.notification.actions?.find {
            actionTitleMatches(it.title, HANGUP_ACTION_LABELS)
        }
    }

    /** Stop re-announcing the current call for [forMs]. */
    private fun pauseRepeatAnnounceFor(forMs: Long) {
        if (current == null) return
        mainHandler.removeCallbacks(repeatAnnounce)
        mainHandler.postDelayed(repeatAnnounce, forMs)
    }

    // Telephony call state changes, listened to only when READ_PHONE_STATE is granted.

    private fun registerCallStateListener() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) = onTelephonyCallStateChanged(state)
            }
            telephonyCallback = cb
            @Suppress("DEPRECATION")
            tm.registerTelephonyCallback(mainExecutor, cb)
        } else {
            @Suppress("DEPRECATION")
            val listener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) =
                    onTelephonyCallStateChanged(state)
            }
            // Reuse the field for both API generations (Any?).
            @Suppress("DEPRECATION")
            telephonyCallback = listener
            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    private fun unregisterCallStateListener() {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        val cb = telephonyCallback
        // The version is checked first: TelephonyCallback does not exist below Android 12.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && cb is TelephonyCallback ->
                tm.unregisterTelephonyCallback(cb)
            cb is PhoneStateListener -> {
                @Suppress("DEPRECATION")
                tm.listen(cb, PhoneStateListener.LISTEN_NONE)
            }
        }
        telephonyCallback = null
    }

    private var telephonyCallback: Any? = null

    // Clears the ringing call a short delay after telephony leaves the ringing state.
    private val clearCurrentFromTelephony = Runnable { clearRinging() }
    // Previous telephony state, so the call-start hook fires only on a change.
    private var lastTelephonyStateBeforeChange = TelephonyManager.CALL_STATE_IDLE

    private fun onTelephonyCallStateChanged(state: Int) {
        isSimCallActive = state == TelephonyManager.CALL_STATE_OFFHOOK
        lastTelephonyState = state

        // Telephony is ringing: our ring mute must not silence it.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            unmuteRingIfWeMuted()
        }

        // Telephony entered a new non-idle state: release audio routes and notify listeners.
        if (state != TelephonyManager.CALL_STATE_IDLE &&
            state != lastTelephonyStateBeforeChange
        ) {
            AudioRouteRelease.release(this)
            notifyCallStarted()
        }
        lastTelephonyStateBeforeChange = state

        mainHandler.removeCallbacks(clearCurrentFromTelephony)

        if (state != TelephonyManager.CALL_STATE_RINGING) {
            // Not ringing any more: clear the ringing call after a debounce.
            if (current != null) {
                mainHandler.postDelayed(clearCurrentFromTelephony, TELEPHONY_CLEAR_DEBOUNCE_MS)
            }
            return
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (isRinging(sbn)) {
            handleRingingNotification(sbn)
        } else {
            // The ringing notification was reposted as non-ringing — it no longer rings.
            if (current?.key == sbn.key) clearRinging()
            handleOngoingCallNotification(sbn)
        }
    }

    private fun handleRingingNotification(sbn: StatusBarNotification) {
        if (current?.key == sbn.key) return

        val extras = sbn.notification.extras
        val callerName = extractCallerName(extras)
        val actions = sbn.notification.actions.orEmpty()

        val answerIntent = pendingIntentExtra(extras, Notification.EXTRA_ANSWER_INTENT)
            ?: actions.find { actionTitleMatches(it.title, ANSWER_ACTION_LABELS) }?.actionIntent
        val declineIntent = pendingIntentExtra(extras, Notification.EXTRA_DECLINE_INTENT)
            ?: actions.find { actionTitleMatches(it.title, DECLINE_ACTION_LABELS) }?.actionIntent

        // A new ring supersedes any stuck-ringtone mute.
        mainHandler.removeCallbacks(stuckRingWatcher)
        unmuteRingIfWeMuted()

        AudioRouteRelease.release(this)
        notifyCallStarted()

        current = RingingCall(
            key = sbn.key,
            callerName = callerName,
            answerIntent = answerIntent,
            declineIntent = declineIntent,
            actionTitles = actions.mapNotNull { it.title?.toString() },
            isTelegram = isTelegram(sbn),
            openUiIntent = sbn.notification.fullScreenIntent ?: sbn.notification.contentIntent,
        )
        mainHandler.removeCallbacks(repeatAnnounce)
        mainHandler.post(repeatAnnounce)
    }

    // Titles are localized and may carry decoration, so matching is case-insensitive
    // containment, not equality.
    private fun actionTitleMatches(title: CharSequence?, labels: List<String>): Boolean {
        val titleText = title?.toString() ?: return false
        return labels.any { titleText.contains(it, ignoreCase = true) }
    }

    private fun extractCallerName(extras: Bundle): String {
        val person = peopleListExtra(extras)?.firstOrNull()

        // 1. Person name from the notification, unless it looks like a phone number.
        person?.name?.toString()?.takeIf { it.isNotBlank() }
            ?.takeUnless(::looksLikePhoneNumber)?.let { return it }

        // 2. Look up numbers from the person name, the person URI and the notification
        //    text in contacts.
        val personNumber = person?.name?.toString()?.takeIf { it.isNotBlank() }
            ?.takeIf(::looksLikePhoneNumber)
        val uriNumber = person?.uri?.removePrefix("tel:")
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }
        val candidateNumbers = listOfNotNull(personNumber, uriNumber, text).distinct()
        for (num in candidateNumbers) {
            resolveContactName(num)?.let { return it }
        }

        // 3. A non-numeric title is taken as a name.
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.takeIf { it.isNotBlank() }
        if (title != null && !looksLikePhoneNumber(title)) return title

        // 4. Otherwise the spoken form of the first number, or of the title.
        return (candidateNumbers.firstOrNull(::looksLikePhoneNumber) ?: title)?.let(::spokenPhoneNumber) ?: "неизвестный номер"
    }

    // At least 5 characters besides spaces, '+', '-', '(' and ')', all of them digits.
    private fun looksLikePhoneNumber(text: String): Boolean {
        val stripped = text.filterNot { it in " +-()" }
        return stripped.length >= 5 && stripped.all(Char::isDigit)
    }

    private fun peopleListExtra(extras: Bundle): List<Person>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelableArrayList(Notification.EXTRA_PEOPLE_LIST, Person::class.java)
        } else {
            @Suppress("DEPRECATION")
            extras.getParcelableArrayList(Notification.EXTRA_PEOPLE_LIST)
        }

    // Display name of a contact matching the number as-is, its last 10 digits, or those
    // digits prefixed with +7 or 8. null without READ_CONTACTS or if nothing matches.
    private fun resolveContactName(number: String): String? {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) return null

        val digits = number.filter(Char::isDigit)
        val d10 = digits.takeLast(10).takeIf { it.length == 10 }
        val candidates = listOfNotNull(
            number,
            d10,
            d10?.let { "+7$it" },
            d10?.let { "8$it" },
        ).distinct()

        for (candidate in candidates) {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(candidate),
            )
            val name = try {
                contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0)?.takeIf { it.isNotBlank() } else null
                }
            } catch (_: Exception) {
                null
            }
            if (name != null) return name
        }
        return null
    }

    /**
     * Tracks the hang-up action of an ongoing Telegram call; a newly seen call stops the
     * announcer and notifies call-start listeners.
     */
    private fun handleOngoingCallNotification(sbn: StatusBarNotification) {
        if (!isTelegram(sbn)) return
        val hangUpAction = findHangUpAction(sbn)
        if (hangUpAction == null) {
            if (activeCall?.key == sbn.key) activeCall = null
            return
        }
        if (activeCall?.key == sbn.key) return // the same call, re-posted

        activeCall = ActiveCall(sbn.key, hangUpAction.actionIntent)
        Announcer.get(applicationContext).stop()
        AudioRouteRelease.release(this)
        notifyCallStarted()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (current?.key == sbn.key) clearRinging()
        if (activeCall?.key == sbn.key) activeCall = null
    }

    private fun pendingIntentExtra(extras: Bundle, key: String): PendingIntent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelable(key, PendingIntent::class.java)
        } else {
            @Suppress("DEPRECATION")
            extras.getParcelable(key) as? PendingIntent
        }

    companion object {
        private const val TAG = "CallNotifListener"
        // Longest a call may be tracked as ringing before validateState clears it.
        private const val MAX_RINGING_MS = 120_000L

        private val ANSWER_ACTION_LABELS = listOf("Ответить", "Answer")

        private val DECLINE_ACTION_LABELS = listOf("Отклонить", "Сбросить", "Decline", "Reject")

        private val HANGUP_ACTION_LABELS = listOf("Завершить", "Положить", "Сбросить", "End call", "Hang up")

        private const val REPEAT_INTERVAL_MS = 6_000L
        // Poll interval of the stuck-ringtone watcher.
        private const val STUCK_RING_CHECK_MS = 3_000L

        // Delay before clearing the ringing call after telephony leaves the ringing state.
        private const val TELEPHONY_CLEAR_DEBOUNCE_MS = 1500L

        private const val PREFS_NAME = "call_listener"
        private const val PREF_RING_MUTED = "ring_muted_by_us"

        @Volatile private var instance: CallNotificationListenerService? = null

        @Volatile var current: RingingCall? = null

        @Volatile var activeCall: ActiveCall? = null

        // True while telephony reports an off-hook call.
        @Volatile var isSimCallActive: Boolean = false

        /** Listeners called when a call starts. */
        val callStartListeners = CopyOnWriteArraySet<() -> Unit>()

        /**
         * Stop re-announcing the current incoming call for [forMs].
         */
        fun pauseRepeatAnnounce(forMs: Long) {
            instance?.pauseRepeatAnnounceFor(forMs)
        }

        /**
         * Re-query active notifications and correct stale call state.
         */
        fun refreshState() {
            instance?.validateState()
        }

        // True while a call is tracked, telephony is off-hook, or telephony is ringing.
        fun isAnyCallActive(): Boolean {
            if (current != null || activeCall != null || isSimCallActive) return true
            return instance?.lastTelephonyState == TelephonyManager.CALL_STATE_RINGING
        }

        private fun notifyCallStarted() {
            for (listener in callStartListeners) {
                try {
                    listener()
                } catch (e: Exception) {
                    Log.w(TAG, "call listener failed", e)
                }
            }
        }

        /**
         * The call was answered or declined: drop [current] so the repeated "Звонит…"
         * announcement stops.
         */
        fun onCallResolved() {
            instance?.clearRinging() ?: run { current = null }
        }

        /**
         * Silence a ringtone that keeps playing while no call is going on.
         * @return true if the ringtone was declined or muted.
         */
        fun silenceStuckRingtoneNow(): Boolean = instance?.silenceStuckRingtone(true) == true

        data class RingingCall(
            val key: String,
            val callerName: String,
            val answerIntent: PendingIntent?,
            val declineIntent: PendingIntent?,
            // Action titles (buttons) as posted by the source app.
            val actionTitles: List<String> = emptyList(),
            // Wall-clock ms when the notification was handled; validateState drops a call
            // ringing longer than MAX_RINGING_MS.
            val startedAt: Long = System.currentTimeMillis(),
            // Posted by Telegram; its ringtone is handed to the stuck-ring watcher when cleared.
            val isTelegram: Boolean = false,
            // fullScreenIntent, or contentIntent if there is none.
            val openUiIntent: PendingIntent? = null,
        )

        data class ActiveCall(
            val key: String,
            val hangUpIntent: PendingIntent?,
        )
    }
}
