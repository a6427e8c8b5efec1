/*
 * Robolectric tests of the onboarding screen, using the activity, grid, speech and intent helpers
 * inherited from AppTest. With nothing granted, the screen must list the accessibility and battery
 * steps, speak its instructions, and start PersistentForegroundService. That service's
 * notification must also sit on the named channel. With both grants set up beforehand, the screen
 * must announce completion, start HomeActivity and finish itself.
 */
package com.melrevan.assistant.onboarding

import android.os.PowerManager
import android.provider.Settings
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.R
import com.melrevan.assistant.core.service.GlobalHotkeyAccessibilityService
import com.melrevan.assistant.core.service.PersistentForegroundService
import com.melrevan.assistant.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OnboardingActivityTest : AppTest() {

    @Test
    fun freshStartShowsBothStepsAndTheForegroundNotification() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

        assertEquals(listOf("accessibility", "battery"), activity.grid().items().map { it.id })
        assertEquals(
            "Настройка приложения. Сначала включите глобальную кнопку джойстика. Затем разрешите работу в фоне.",
            spoken().last(),
        )
        // Robolectric only records a started service, so the service is built from the recorded
        // intent. Calling create() runs its onCreate, which posts the foreground notification
        // checked below.
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(PersistentForegroundService::class.java.name, serviceIntent.component!!.className)
        val service = Robolectric.buildService(PersistentForegroundService::class.java, serviceIntent).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.background_service_notification_title), shadowOf(notification).contentTitle)
        // The channel is looked up by the notification's own channelId, so this checks the channel
        // the service really posted on, not just any registered channel.
        val channel = app.getSystemService(android.app.NotificationManager::class.java)!!
            .getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.background_service_channel_name), channel.name)
    }

    @Test
    fun withBothGrantedItSaysDoneAndOpensHome() {
        // The value uses the platform's "package/ServiceClass" format for enabled accessibility
        // services, so the activity finds the global-hotkey service switched on.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${GlobalHotkeyAccessibilityService::class.java.name}",
        )
        // The shadow PowerManager reports the app as exempt from battery optimisation, which
        // completes the second step before the activity starts.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

        assertEquals("Настройка завершена. Открываю главный экран", spoken().last())
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
        // Once both steps are found done during setup, the activity finishes right after starting
        // HomeActivity.
        assertTrue(activity.isFinishing)
    }
}
