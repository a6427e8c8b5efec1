/*
 * Tests the status announcement from the settings screen. It fakes a charging battery broadcast,
 * one active subscription with a carrier name, the phone-state permission and a Wi-Fi network,
 * then presses L1 four times with chosen gaps and compares the last four utterances. A press more
 * than 500 ms after the previous one speaks the battery, gamepad and date line; a press within the
 * window after a status speaks the network line instead.
 */
package com.melrevan.assistant.core.status

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.KeyEvent
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** C4: L1 on any screen; a second L1 within 500 ms. */
class StatusAnnouncerTest : AppTest() {

    @Test
    fun l1SaysBatteryAndDateAndASecondL1WithinTheWindowSaysTheNetwork() {
        // Level 45 on a scale of 50 is 45 / 50 × 100 = 90, the percentage in the expected text;
        // the charging status gives its charging phrase.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING),
        )
        // Granted before the subscription list is set, since reading active subscriptions needs
        // this permission; the expected network line starts with the carrier name given below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("МТС").buildSubscriptionInfo()),
        )
        val tm = app.getSystemService(TelephonyManager::class.java)!!
        // Subscription 1 maps back to the same TelephonyManager, so a per-subscription lookup
        // reaches this shadowed instance.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network gets the Wi-Fi transport, which the expected line reads as Wi-Fi
        // connected.
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Idling a second runs whatever the screen posted while opening, so none of it falls
        // between the presses below.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val status = "Заряд телефона 90 процентов, на зарядке. Джойстик не подключён. " +
            "Сегодня ${SimpleDateFormat("d MMMM, EEEE, HH:mm", Locale("ru")).format(Date())}"
        // Signal strength and Bluetooth are not set up here; the expected line reads them as
        // unknown and off.
        val network = "МТС, уровень сигнала неизвестен. Вай-фай подключён. Блютуз выключен"

        // First press speaks the status; the 600 ms wait is past the 500 ms window, so the next
        // press speaks the status again.
        activity.press(KeyEvent.KEYCODE_BUTTON_L1)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        // This press comes 600 ms after the previous one and speaks the status; the following
        // press, 400 ms later, is inside the window.
        activity.press(KeyEvent.KEYCODE_BUTTON_L1)
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        // Speaks the network line; the fourth press, with no wait, follows a network announcement
        // and speaks the status again.
        activity.press(KeyEvent.KEYCODE_BUTTON_L1)
        activity.press(KeyEvent.KEYCODE_BUTTON_L1)
        // takeLast(4) ignores whatever the screen spoke while opening.
        assertEquals(listOf(status, status, network, status), spoken().takeLast(4))
    }
}
