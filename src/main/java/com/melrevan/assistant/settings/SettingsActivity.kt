/*
 * Builds the top settings menu as four tiles, two of whose labels reflect the
 * accessibility-service and battery-optimization state. The state is read again on every onResume,
 * so coming back from a system settings screen updates those labels. The voice and update tiles
 * open activities inside the app, while the accessibility and battery tiles hand off to system
 * settings screens through intents.
 */
package com.melrevan.assistant.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.FrameLayout

import com.melrevan.assistant.core.service.AccessibilityStatus
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import com.melrevan.assistant.update.UpdateActivity

/**
 * Settings menu:
 *  - Voice: pick a voice (changing the engine is a separate step, see [EngineSelectionActivity]).
 *  - Enable the global gamepad-button accessibility service.
 *  - Exempt the app from battery optimizations.
 *  - Open [UpdateActivity] to check for a new version.
 */
class SettingsActivity : GamepadActivity() {

    /**
     * Assigned only in onCreate; getTileGrid and refreshItems depend on it already being set.
     */
    private lateinit var grid: TileGridView

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        val root = FrameLayout(this).apply { addView(grid) }
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        Announcer.get(this).announce("Настройки")
        refreshItems()
    }

    private fun refreshItems() {
        // Both flags are read on each refresh rather than cached, so a change made in system
        // settings shows up in the tile labels on the next resume.
        val accessibilityOn = AccessibilityStatus.isGlobalHotkeyServiceEnabled(this)
        val batteryExempt = isIgnoringBatteryOptimizations()
        grid.setItems(listOf(
            TileItem("voice", "Голос озвучки", {
                startActivity(Intent(this, VoiceSelectionActivity::class.java))
            }),
            TileItem(
                "accessibility",
                if (accessibilityOn) "Кнопка джойстика включена" else "Включить глобальную кнопку джойстика",
                { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            ),
            TileItem(
                "battery",
                if (batteryExempt) "Фоновая работа разрешена" else "Разрешить работу в фоне без ограничений",
                { requestBatteryExemption() }
            ),
            TileItem("update", "Проверить обновления", {
                startActivity(Intent(this, UpdateActivity::class.java))
            })
        ))
        grid.focusFirstIfNone()
    }

    /**
     * The tile calls this whether or not the app is already exempt, so choosing it while exempt
     * still opens the system request screen.
     */
    private fun requestBatteryExemption() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The request intent names its target app through a "package:" URI built from this
            // app's own packageName.
            data = Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        // PowerManager answers whether this package is currently exempt, and that result picks the
        // battery tile's label.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }
}
