/*
 * Exercises the call notification listener and the global hotkey accessibility service under
 * Robolectric. Each test starts with the listener's static call state cleared, one contact stored
 * in a test contacts provider, and a connected listener. ring posts an incoming-call notification
 * to that listener. The tests then check what was spoken, which broadcasts the notification's
 * action PendingIntents fired, and which activity was started, advancing the main looper to reach
 * repeats and delays.
 */
package com.melrevan.assistant.core.service

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.Icon
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.service.notification.StatusBarNotification
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** C7 and C8: a dialer's call notification reaching the call listener, and the hotkey service's keys. */
class CallServicesTest : AppTest() {

    private lateinit var listener: CallNotificationListenerService

    /**
     * The listener keeps the current call in static fields, which outlive a single test, so each
     * test resets them first.
     */
    @Before
    fun noCallFromBefore() {
        CallNotificationListenerService.current = null
        CallNotificationListenerService.activeCall = null
        CallNotificationListenerService.isSimCallActive = false
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        // The contact's number is written differently from the ringing 89991234567. The first test
        // expects the contact's name, so the lookup must match both forms.
        app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
            put(Phone.DISPLAY_NAME, "Анна Петрова"); put(Phone.NUMBER, "+7 999 123-45-67")
        })
        listener = Robolectric.setupService(CallNotificationListenerService::class.java)
        listener.onListenerConnected()
    }

    /**
     * Each action's PendingIntent broadcasts an Intent whose action is the button title, so
     * broadcasts() lists the buttons the service pressed, for example "Ответить".
     */
    private fun action(title: String) = Notification.Action.Builder(
        null as Icon?, title, PendingIntent.getBroadcast(app, 0, Intent(title), PendingIntent.FLAG_IMMUTABLE),
    ).build()

    /** A dialer's incoming-call notification for 8 999 123-45-67, posted to the listener. */
    private fun ring(): StatusBarNotification {
        val notification = Notification.Builder(app, "calls")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setCategory(Notification.CATEGORY_CALL).setOngoing(true)
            .setContentTitle("89991234567").setContentText("Входящий вызов")
            .addPerson(Person.Builder().setName("89991234567").setUri("tel:89991234567").build())
            .addAction(action("Отклонить")).addAction(action("Ответить"))
            .build()
        // Registers the notification as active so that activeNotifications returns it, then
        // delivers it by calling onNotificationPosted directly.
        val key = shadowOf(listener).addActiveNotification("com.android.dialer", 7, notification)
        return listener.activeNotifications.first { it.key == key }.also { listener.onNotificationPosted(it) }
    }

    private fun broadcasts() = shadowOf(app).broadcastIntents.map { it.action }

    @Test
    fun callIsAnnouncedWithTheContactNameAndRepeatedUntilRemoved() {
        val sbn = ring()
        val phrase = "Звонит Анна Петрова. Крестик — ответить, кружок — отклонить."
        assertEquals(listOf(phrase), spoken())
        // Six seconds of looper time produce exactly one repeat of the announcement.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertEquals(listOf(phrase, phrase), spoken())
        assertNotNull(CallNotificationListenerService.current)

        // The notification is both cancelled and reported as removed. The 12 quiet seconds that
        // follow show that the repeat stopped and that current was cleared.
        listener.cancelNotification(sbn.key)
        listener.onNotificationRemoved(sbn)
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        assertNull(CallNotificationListenerService.current)
        assertEquals(2, spoken().size)
    }

    @Test
    fun aCallIsNoLongerRepeatedOnceTheListenerDisconnects() {
        ring()
        idle()
        // Disconnecting alone, with the notification still active, must stop the repeat and clear
        // current.
        listener.onListenerDisconnected()
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        assertEquals(1, spoken().size)
        assertNull(CallNotificationListenerService.current)
    }

    @Test
    fun anUnknownNumberInTheTitleIsSpokenNotTheText() {
        val notification = Notification.Builder(app, "calls").setSmallIcon(android.R.drawable.sym_call_incoming)
            .setCategory(Notification.CATEGORY_CALL).setOngoing(true)
            .setContentTitle("89990000000").setContentText("Входящий вызов").build()
        val key = shadowOf(listener).addActiveNotification("com.android.dialer", 8, notification)
        listener.onNotificationPosted(listener.activeNotifications.first { it.key == key })
        assertEquals(listOf("Звонит 8 999 000 00 00. Крестик — ответить, кружок — отклонить."), spoken())
    }

    @Test
    fun hotkeysAnswerDeclineOpenHomeAndToggleScreenReading() {
        val service = Robolectric.setupService(GlobalHotkeyAccessibilityService::class.java)
        // onKeyEvent is protected in AccessibilityService, so the test calls it by reflection.
        val onKeyEvent = AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
        fun press(keyCode: Int) {
            onKeyEvent.invoke(service, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            onKeyEvent.invoke(service, KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        // A click in another app carrying the text "Принять"; it is spoken only while screen
        // reading is on.
        fun otherAppClick() = service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply {
            packageName = "com.example.other"; text.add("Принять")
        })
        ring()
        idle()

        press(KeyEvent.KEYCODE_BUTTON_A)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf("Ответить"), broadcasts())
        press(KeyEvent.KEYCODE_BUTTON_B)
        assertEquals(listOf("Ответить", "Отклонить"), broadcasts())
        assertNull(CallNotificationListenerService.current)

        press(KeyEvent.KEYCODE_BUTTON_L2)
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
        // SELECT produces the second expected phrase, "Телеграм не найден на телефоне".
        press(KeyEvent.KEYCODE_BUTTON_SELECT)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS) // read-aloud stays quiet 5 s after answering
        // The two START presses turn screen reading on and then off, so only the first click's
        // text appears in the spoken list.
        press(KeyEvent.KEYCODE_BUTTON_START)
        otherAppClick()
        press(KeyEvent.KEYCODE_BUTTON_START)
        otherAppClick()
        // drop(1) removes the call announcement that ring caused.
        assertEquals(
            listOf("Открываю главный экран", "Телеграм не найден на телефоне", "Озвучивание экрана включено", "Принять", "Озвучивание экрана выключено"),
            spoken().drop(1),
        )
    }
}
