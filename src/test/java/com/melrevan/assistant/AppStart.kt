package com.melrevan.assistant

import android.os.PowerManager
import android.provider.Settings
import com.melrevan.assistant.core.service.GlobalHotkeyAccessibilityService
import com.melrevan.assistant.home.HomeActivity
import com.melrevan.assistant.onboarding.OnboardingActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`): the app under Robolectric, started
 * from its launcher as a new user would, printing what it says. Not part of the test run.
 */
class AppStart : AppTest() {

    @Test
    fun start() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        // The user turns on the accessibility service and the battery exemption in the system
        // settings, then comes back.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${GlobalHotkeyAccessibilityService::class.java.name}",
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        onboarding.pause().resume()
        Robolectric.buildActivity(HomeActivity::class.java, nextStarted()).setup()
    }
}
