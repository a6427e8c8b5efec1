/*
 * Checks the home grid: a module that reports not ready is appended to FeatureRegistry.modules,
 * then each tile must open the module's own screen when ready or the stub screen with its title
 * otherwise, and the corner must open settings. Because modules is a val of an object, setModules
 * writes the static field through Unsafe, and restoreRegistry puts back the list captured when the
 * test instance was made.
 */
package com.melrevan.assistant.home

import android.content.Context
import android.content.Intent
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.core.feature.FeatureModule
import com.melrevan.assistant.core.feature.FeatureRegistry
import com.melrevan.assistant.core.ui.StubFeatureActivity
import com.melrevan.assistant.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class HomeActivityTest : AppTest() {

    /** A module that is not ready, added to the registry's list for this test only. */
    private val notReady = object : FeatureModule {
        override val id = "not_ready"
        override val announcedTitle = "Модуль в работе"
        override fun isReady(context: Context) = false
        override fun launchIntent(context: Context) = Intent(context, HomeActivity::class.java)
    }
    /**
     * Captured before any swap, so restoreRegistry returns the registry to its original list.
     */
    private val registered = FeatureRegistry.modules

    // The registry's list is a val of an object: swapped through Unsafe, its code left as it is.
    private fun setModules(modules: List<FeatureModule>) {
        // staticFieldBase and staticFieldOffset below need a static field, and this is where the
        // object keeps its list.
        val field = FeatureRegistry::class.java.getDeclaredField("modules")
        // Reflection gets the Unsafe instance because its field is private.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        @Suppress("DEPRECATION")
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), modules)
    }

    @After
    fun restoreRegistry() = setModules(registered)

    @Test
    fun showsOneTilePerModuleAndTheSettingsCorner() {
        setModules(registered + notReady)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val grid = activity.grid()

        // Tiles follow registry order, one per module, labelled with its announced title.
        assertEquals(FeatureRegistry.modules.map { it.announcedTitle }, grid.items().map { it.label })
        assertEquals("Главный экран", spoken().first())
        for (module in FeatureRegistry.modules) {
            grid.activate(module.id)
            val started = nextStarted()!!
            // A ready module's tile starts the component of its own launch intent.
            if (module.isReady(activity)) {
                assertEquals(module.launchIntent(activity).component, started.component)
            } else {
                assertEquals(StubFeatureActivity::class.java.name, started.component!!.className)
                assertEquals(module.announcedTitle, started.getStringExtra(StubFeatureActivity.EXTRA_TITLE))
                Robolectric.buildActivity(StubFeatureActivity::class.java, started).setup()
                // The stub speaks the title, says the module is not ready and how to go back.
                assertEquals("Модуль в работе. Модуль ещё не готов. Кружок — назад, на главный экран.", spoken().last())
            }
        }
        // The corner tile opens settings.
        grid.corner()!!.onActivate()
        assertEquals(SettingsActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
