package com.melrevan.assistant.home

import com.melrevan.assistant.AppTest
import com.melrevan.assistant.core.feature.FeatureRegistry
import com.melrevan.assistant.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class HomeActivityTest : AppTest() {

    @Test
    fun showsOneTilePerModuleAndTheSettingsCorner() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val grid = activity.grid()

        assertEquals(FeatureRegistry.modules.map { it.announcedTitle }, grid.items().map { it.label })
        assertEquals("Главный экран", spoken().first())
        for (module in FeatureRegistry.modules) {
            grid.activate(module.id)
            assertEquals(module.launchIntent(activity).component, nextStarted()!!.component)
        }
        grid.corner()!!.onActivate()
        assertEquals(SettingsActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
