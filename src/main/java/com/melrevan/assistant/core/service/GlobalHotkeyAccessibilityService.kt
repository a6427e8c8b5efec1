package com.melrevan.assistant.core.service

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.TelecomManager
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.ContextCompat
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.home.HomeActivity

/**
 * Handles global hotkeys and speaks the results through [Announcer].
 *
 * What it does:
 * - KEYCODE_BUTTON_A (96): answer the ringing call.
 * - KEYCODE_BUTTON_B (97): hang up the active Telegram call, decline the
 *   ringing call, end a SIM call or silence a stuck ringtone.
 * - KEYCODE_BUTTON_SELECT (109): reset a stuck Telegram call.
 * - KEYCODE_BUTTON_L2 (104): open the app's home screen.
 * - KEYCODE_BUTTON_START (108): toggle screen reading.
 */
class GlobalHotkeyAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "GlobalHotkeyA11y"

        private const val ANSWER_DELAY_MS = 700L           // pause before answering

        private const val QUIET_AFTER_ANSWER_MS = 5000L   // silence read-aloud after answering
        private const val RESET_SETTLE_MS = 1000L          // delay after returning from Telegram before finishing the reset
        private const val RESET_TELEGRAM_OPEN_MS = 2500L   // delay after launching Telegram before returning

        // Try the Telegram answer button this many times after bringing the
        // call screen up, then give up and use the plain notification answer.
        private const val ANSWER_SCREEN_ATTEMPTS = 8
        private const val ANSWER_SCREEN_RETRY_MS = 400L

        // How long to hold off the repeating incoming-call announcement
        // after a user action.
        private const val REPEAT_ANNOUNCE_PAUSE_MS = 12_000L

        private val CALL_BUTTON_LABELS = listOf("Звонок", "Позвонить")
        private val TELEGRAM_PACKAGES = listOf(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.telegram.messenger.beta",
        )
        private val ANSWER_BUTTON_LABELS = listOf("Принять", "Ответить", "Accept", "Answer")
        private val DECLINE_BUTTON_LABELS = listOf("Отклонить", "Отклонить вызов", "Сбросить", "Reject", "Decline")
        private val HANGUP_BUTTON_LABELS = listOf("Завершить вызов", "Завершить", "Сбросить", "End call", "Hang up")

        /**
         * Volatile because the request functions may read it from threads other than the one that
         * sets it.
         */
        @Volatile
        private var instance: GlobalHotkeyAccessibilityService? = null

        /** Resets a stuck Telegram call. Returns false if the service isn't connected. */
        fun requestTelegramReset(): Boolean {
            val service = instance ?: return false
            service.resetStuckTelegramCall()
            return true
        }

        /** Clicks the call button in Telegram's window. Returns false if not connected or nothing was clicked. */
        fun requestCallButtonClick(): Boolean {
            val service = instance ?: run {
                Log.d(TAG, "requestCallButtonClick: service instance is null (not connected)")
                return false
            }
            return service.clickTelegramCallButton()
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    // Prevents re-entrant answer attempts while screen navigation is in progress.
    private var answerInProgress = false

    // Prevents a second reset being queued while one is already running.
    private var resetInProgress = false

    /**
     * Order matters: "RadioButton" must be tested before "Button", which it also contains.
     */
    private fun widgetTypeWord(className: String): String? = when {
        className.contains("EditText",   ignoreCase = true) -> "Поле ввода"
        className.contains("CheckBox",   ignoreCase = true) -> "Флажок"
        className.contains("RadioButton",ignoreCase = true) -> "Переключатель"
        className.contains("Switch",     ignoreCase = true) -> "Переключатель"
        className.contains("Button",     ignoreCase = true) -> "Кнопка"
        else -> null
    }

    private var screenReadingEnabled = false
    private var quietUntil = 0L
    private var lastAnnouncedPhrase: String? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    /**
     * While screen reading is on, speaks the phrase behind each click, selection,
     * focus or window change in other apps, skipping immediate repeats.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || !screenReadingEnabled) return
        // Stay quiet for a while after answering a call.
        if (SystemClock.uptimeMillis() < quietUntil) return
        // Events from this app are skipped so its own screens and announcements aren't read back.
        if (event.packageName == packageName) return
        val relevant = when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED,
            AccessibilityEvent.TYPE_VIEW_SELECTED,
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> true
            else -> false
        }
        if (!relevant) return
        val phrase = describeEvent(event) ?: return
        // Only the immediately preceding phrase is suppressed, so A, B, A is spoken three times.
        if (phrase == lastAnnouncedPhrase) return
        lastAnnouncedPhrase = phrase
        Announcer.get(applicationContext).announceBrief(phrase)
    }

    private fun describeEvent(event: AccessibilityEvent): String? {
        val source = event.source
        // Label precedence: the event text, then the source node's text, then its content
        // description. If all are blank, nothing is spoken.
        val eventText = event.text.joinToString(", ").takeIf { it.isNotBlank() }
        val label = eventText
            ?: source?.text?.toString()?.takeIf { it.isNotBlank() }
            ?: source?.contentDescription?.toString()?.takeIf { it.isNotBlank() }
            ?: return null
        // Prepend widget type when available: "Кнопка, Принять"
        val typeWord = source?.className?.toString()?.let { widgetTypeWord(it) }
        // Example: class "android.widget.Button" with text "Принять" gives "Кнопка, Принять". A
        // label with no known type is spoken alone.
        return if (typeWord != null) "$typeWord, $label" else label
    }

    private fun toggleScreenReading() {
        screenReadingEnabled = !screenReadingEnabled
        // Clearing the last phrase lets the first phrase after re-enabling be spoken even if it
        // matches the last one spoken before.
        lastAnnouncedPhrase = null
        val message = if (screenReadingEnabled) "Озвучивание экрана включено" else "Озвучивание экрана выключено"
        Announcer.get(applicationContext).announce(message)
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only if it still points at this service, so a newer connected instance is kept.
        if (instance === this) instance = null
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // The call keys refresh the call state before it is checked below.
        val isCallKey = event.keyCode == KeyEvent.KEYCODE_BUTTON_A || event.keyCode == KeyEvent.KEYCODE_BUTTON_B
        if (isCallKey && event.action == KeyEvent.ACTION_DOWN) {
            CallNotificationListenerService.refreshState()
        }

        // An ongoing Telegram call is checked before a ringing one, so B hangs up the current
        // conversation even while a second call rings; A never touches the ongoing call.
        val call = CallNotificationListenerService.activeCall
        if (call != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            hangUpTelegramCall(call.hangUpIntent)
            return true
        }

        val ringing = CallNotificationListenerService.current
        if (ringing != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_A -> {
                    answerCall(ringing)
                    return true
                }
                KeyEvent.KEYCODE_BUTTON_B -> {
                    declineCall(ringing.declineIntent, ringing.actionTitles)
                    return true
                }
            }
        }

        // No Telegram call to act on: B ends a SIM call or silences a ringtone left playing.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            if (CallNotificationListenerService.isSimCallActive) {
                endSimCall()
                return true
            }
            if (CallNotificationListenerService.silenceStuckRingtoneNow()) return true
        }

        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_SELECT
            && event.action == KeyEvent.ACTION_DOWN) {
            resetStuckTelegramCall()
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_L2
            && event.action == KeyEvent.ACTION_DOWN) {
            openHomeScreen()
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_START
            && event.action == KeyEvent.ACTION_DOWN) {
            toggleScreenReading()
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "onKeyEvent unhandled: keyCode=${event.keyCode} device=${event.device?.name}")
        }
        // Actions fire only on ACTION_DOWN, so the matching ACTION_UP of a handled key reaches
        // super as well. Keys not handled here return super's result, which leaves them for other
        // apps.
        return super.onKeyEvent(event)
    }

    // Opens Telegram to clear a stuck call screen, then returns to where the
    // user was: our own task if it was in front, otherwise via BACK.
    fun resetStuckTelegramCall() {
        if (resetInProgress) return
        // A reset is refused during an ongoing Telegram or SIM call.
        if (CallNotificationListenerService.activeCall != null || CallNotificationListenerService.isSimCallActive) {
            Announcer.get(applicationContext).announce(
                "Сейчас идёт разговор, сброс не нужен")
            return
        }
        val launch = TELEGRAM_PACKAGES
            .firstNotNullOfOrNull { packageManager.getLaunchIntentForPackage(it) }
        if (launch == null) {
            Announcer.get(applicationContext).announce("Телеграм не найден на телефоне")
            return
        }
        resetInProgress = true

        // Captured before Telegram is launched, because afterwards the active window belongs to
        // Telegram.
        val ourAppWasInFront = rootInActiveWindow?.packageName == packageName
        Announcer.get(applicationContext).announceBrief("Сбрасываю звонок Телеграма")
        try {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // The flag is released here because the delayed callbacks that would clear it are
            // never posted.
            resetInProgress = false
            Announcer.get(applicationContext).announce("Не удалось открыть Телеграм")
            return
        }
        // The whole reset takes about 3.5 s: 2500 ms for Telegram to open, then 1000 ms after
        // returning. resetInProgress stays true until the inner callback runs.
        mainHandler.postDelayed({
            if (ourAppWasInFront) {
                // Bring our own task back; fall back to BACK if there is none.
                val tasks = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks
                // appTasks lists only this app's own tasks, so the first one is our task. If the
                // list is empty, BACK is used instead.
                val task = tasks.firstOrNull()
                if (task != null) {
                    task.moveToFront()
                } else {
                    performGlobalAction(GLOBAL_ACTION_BACK)
                }
            } else {
                performGlobalAction(GLOBAL_ACTION_BACK)
            }

            mainHandler.postDelayed({
                resetInProgress = false
                // "Готово" is spoken only when silenceStuckRingtoneNow() returns false.
                if (!CallNotificationListenerService.silenceStuckRingtoneNow()) {
                    Announcer.get(applicationContext).announceBrief("Готово")
                }
            }, RESET_SETTLE_MS)
        }, RESET_TELEGRAM_OPEN_MS)
    }

    private fun answerCall(ringing: CallNotificationListenerService.Companion.RingingCall) {
        // answerInProgress is cleared on every path: a successful click, the fallback, and the
        // non-Telegram delayed answer.
        if (answerInProgress) return
        answerInProgress = true
        // Stops current speech so the answer isn't delayed by or mixed with an announcement.
        Announcer.get(applicationContext).stop()
        // Hold off the repeating incoming-call announcement.
        CallNotificationListenerService.pauseRepeatAnnounce(REPEAT_ANNOUNCE_PAUSE_MS)
        AudioRouteRelease.release(applicationContext)
        // Uses uptimeMillis, the same clock onAccessibilityEvent compares against. Read-aloud
        // stays silent for 5 s from the key press.
        quietUntil = SystemClock.uptimeMillis() + QUIET_AFTER_ANSWER_MS
        if (ringing.isTelegram) {
            mainHandler.postDelayed({ answerTelegramViaScreen(ringing, 0) }, ANSWER_DELAY_MS)
        } else {
            mainHandler.postDelayed({
                answerInProgress = false
                answerCallNow(ringing.answerIntent)
            }, ANSWER_DELAY_MS)
        }
    }

    // Bring up Telegram's call screen, then tap its "Принять" (Answer) button.
    // Falls back to the notification action once all attempts are used up.
    private fun answerTelegramViaScreen(ringing: CallNotificationListenerService.Companion.RingingCall, attempt: Int) {
        if (clickTelegramAnswerButton()) {
            Log.d(TAG, "answered via Telegram call screen (attempt $attempt)")
            answerInProgress = false
            return
        } else if (attempt == 0) {
            ringing.openUiIntent?.let { sendAllowingActivityStart(it) }
        }
        // Timing: attempt n runs about 700 + 400·n ms after the key press. Attempt 8 is the last
        // try at about 3.9 s; if it fails, it falls through to the notification action.
        if (attempt < ANSWER_SCREEN_ATTEMPTS) {
            mainHandler.postDelayed({ answerTelegramViaScreen(ringing, attempt + 1) }, ANSWER_SCREEN_RETRY_MS)
        } else {
            Log.d(TAG, "Telegram answer button not found — falling back to notification action")
            answerInProgress = false
            answerCallNow(ringing.answerIntent)
        }
    }

    // Searches Telegram's accessibility windows for the "Принять" (Answer) button and taps it.
    private fun clickTelegramAnswerButton(): Boolean {
        for (window in windows) {
            val root = window.root ?: continue
            // The prefix covers every entry in TELEGRAM_PACKAGES.
            if (root.packageName?.startsWith("org.telegram") != true) continue
            for (label in ANSWER_BUTTON_LABELS) {
                val node = findActionableByLabel(root, label) ?: continue
                if (node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true
            }
        }
        return false
    }

    private fun findActionableByLabel(node: AccessibilityNodeInfo, label: String): AccessibilityNodeInfo? {
        // Skip nodes that mention a message ("сообщ"/"message"), such as
        // reply-with-message actions, which can also contain the answer label.
        val nodeText = "${node.contentDescription ?: ""} ${node.text ?: ""}"
        val looksLikeMessageAction = nodeText.contains("сообщ", ignoreCase = true) ||
            nodeText.contains("message", ignoreCase = true)
        val matches = nodeText.contains(label, ignoreCase = true) && !looksLikeMessageAction
        // Unlike findClickableByLabel, a node also counts when it only lists ACTION_CLICK without
        // being marked clickable.
        val actionable = node.isClickable || node.actionList.any { it.id == AccessibilityNodeInfo.ACTION_CLICK }
        if (matches && actionable) return node
        // The search is depth-first and checks the parent before its children, so a matching
        // container wins over a matching child.
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            val found = findActionableByLabel(child, label)
            if (found != null) return found
        }
        return null
    }

    private fun sendAllowingActivityStart(intent: PendingIntent) {
        try {
            // On API 34+ the sender must opt in before a PendingIntent may start an activity from
            // the background. Older versions send without options.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val options = ActivityOptions.makeBasic()
                options.pendingIntentBackgroundActivityStartMode =
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                intent.send(applicationContext, 0, null, null, null, null, options.toBundle())
            } else {
                intent.send()
            }
        } catch (_: PendingIntent.CanceledException) {
            Log.d(TAG, "open call screen intent cancelled")
        }
    }

    private fun answerCallNow(intent: PendingIntent?) {
        if (intent != null) {
            fireCallIntent(intent, "ответа")
            return
        }
        // Fallback for calls whose notification exposes no answer action:
        // answer through Telecom.
        val telecom = getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
        if (telecom != null &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                // Needs ANSWER_PHONE_CALLS, checked just above. A SecurityException is still
                // caught and announced.
                @Suppress("DEPRECATION")
                telecom.acceptRingingCall()
            } catch (e: SecurityException) {
                Announcer.get(applicationContext).announce("Не удалось ответить на звонок")
            }
            return
        }
        Announcer.get(applicationContext).announce("Не удалось найти действие ответа звонка")
    }

    private class ClickAttempt(val clicked: Boolean, val diagnostic: String)

    private fun declineCall(intent: PendingIntent?, actionTitles: List<String> = emptyList()) {
        if (intent != null) {
            // onCallResolved runs only when the decline intent was actually sent.
            if (fireCallIntent(intent, "отклонения")) CallNotificationListenerService.onCallResolved()
            return
        }
        // No notification action: hold off the repeating announcement and try
        // the decline button on screen instead.
        CallNotificationListenerService.pauseRepeatAnnounce(REPEAT_ANNOUNCE_PAUSE_MS)
        val result = clickButtonByLabel(DECLINE_BUTTON_LABELS)
        if (!result.clicked) {
            // Example: titles [" Ответить ", ""] give the hint "Кнопки уведомления: Ответить.".
            val titles = actionTitles.map { it.trim() }.filter { it.isNotBlank() }
            val hint = if (titles.isNotEmpty()) "Кнопки уведомления: ${titles.joinToString(", ")}."
                       else "У уведомления нет ни одной кнопки."
            Announcer.get(applicationContext).announce("Не удалось отклонить звонок. $hint")
        }
    }

    private fun endSimCall() {
        CallNotificationListenerService.pauseRepeatAnnounce(REPEAT_ANNOUNCE_PAUSE_MS)
        val result = clickButtonByLabel(HANGUP_BUTTON_LABELS)
        if (result.clicked) {
            Announcer.get(applicationContext).announceBrief("Звонок завершён")
        } else {
            Announcer.get(applicationContext).announce("Не удалось найти действие завершения звонка. ${result.diagnostic}")
        }
    }

    private fun clickButtonByLabel(labels: List<String>, packagePrefix: String? = null): ClickAttempt {
        val seenPackages = mutableListOf<String>()
        for (window in windows) {
            val root = window.root ?: continue
            // Packages are recorded before the prefix filter, so the diagnostic also lists windows
            // that were skipped.
            root.packageName?.let { seenPackages.add(it.toString()) }
            if (packagePrefix != null && root.packageName?.startsWith(packagePrefix) != true) continue
            // Labels are tried in order; the first one found is clicked.
            for (label in labels) {
                findClickableByLabel(root, label)?.let {
                    // The first matching node ends the search. clicked reflects that node's
                    // performAction result, and no other match is tried.
                    return ClickAttempt(it.performAction(AccessibilityNodeInfo.ACTION_CLICK),
                        "Окон: ${windows.size}.")
                }
            }
        }
        // Example diagnostic: "Окон: 2. Приложения: com.a, com.b.". With no packages seen it reads
        // "Приложения: нет.".
        val pkgs = seenPackages.joinToString(", ").ifBlank { "нет" }
        return ClickAttempt(false, "Окон: ${windows.size}. Приложения: $pkgs.")
    }

    private fun hangUpTelegramCall(intent: PendingIntent?) {
        // announceFailure is false so nothing is spoken before the on-screen hang-up button is
        // tried. On success, fireCallIntent speaks "Звонок завершён".
        if (intent != null && fireCallIntent(intent, "завершения", "Звонок завершён", announceFailure = false)) {
            CallNotificationListenerService.onCallResolved()
            return
        }
        val result = clickButtonByLabel(HANGUP_BUTTON_LABELS, "org.telegram")
        if (result.clicked) {
            CallNotificationListenerService.onCallResolved()
            Announcer.get(applicationContext).announceBrief("Звонок завершён")
        } else {
            Announcer.get(applicationContext).announce("Не удалось завершить звонок. ${result.diagnostic}")
        }
    }

    private fun fireCallIntent(
        intent: PendingIntent?,
        actionLabel: String,
        successMessage: String? = null,
        announceFailure: Boolean = true,
    ): Boolean {
        // Returns false for a null intent, and when announceFailure is set it says which action
        // was missing.
        if (intent == null) {
            if (announceFailure) Announcer.get(applicationContext).announce(
                "Не удалось найти действие $actionLabel звонка")
            return false
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val options = ActivityOptions.makeBasic()
                options.pendingIntentBackgroundActivityStartMode =
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                // send(context, code, intent, onFinished, handler, permission, options)
                intent.send(applicationContext, 0, null, null, null, null, options.toBundle())
            } else {
                intent.send()
            }
            if (successMessage != null)
                Announcer.get(applicationContext).announceBrief(successMessage)
            return true
        } catch (e: PendingIntent.CanceledException) {
            if (announceFailure) Announcer.get(applicationContext).announce(
                "Не удалось выполнить действие $actionLabel звонка")
            return false
        }
    }

    private fun clickTelegramCallButton(): Boolean {
        Log.d(TAG, "clickTelegramCallButton: windows=${windows.size}")
        for (window in windows) {
            val root = window.root
            Log.d(TAG, "  window pkg=${root?.packageName}")
            // Only the exact package "org.telegram.messenger" is searched here, not the other
            // Telegram package names.
            if (root == null || root.packageName != "org.telegram.messenger") continue
            val btn = CALL_BUTTON_LABELS.firstNotNullOfOrNull { findClickableByLabel(root, it) }
            Log.d(TAG, "  telegram window: found=${btn != null}")
            if (btn != null) {
                val ok = btn.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                Log.d(TAG, "  performAction result=$ok")
                return ok
            }
        }
        return false
    }

    private fun findClickableByLabel(node: AccessibilityNodeInfo, label: String): AccessibilityNodeInfo? {
        if (node.isClickable) {
            // Only nodes marked clickable can match. Matching is case-insensitive and by
            // substring, so "Завершить" also matches "Завершить вызов".
            if (node.contentDescription?.contains(label, ignoreCase = true) == true) return node
            if (node.text?.contains(label, ignoreCase = true) == true) return node
        }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            findClickableByLabel(child, label)?.let { return it }
        }
        return null
    }

    // Announces the lock state, then brings HomeActivity to the front.
    private fun openHomeScreen() {
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val message = when {
            !km.isKeyguardLocked -> "Открываю главный экран"
            km.isDeviceSecure -> "Экран заблокирован кодом, потребуется разблокировать"
            else -> "Экран заблокирован, разблокирую"
        }
        Announcer.get(applicationContext).announce(message)
        startActivity(
            Intent(this, HomeActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a service context. REORDER_TO_FRONT
                // brings an existing HomeActivity forward instead of stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            },
        )
    }
}
