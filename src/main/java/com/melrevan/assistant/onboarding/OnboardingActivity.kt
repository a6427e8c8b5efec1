/*
 * Guides first-time setup until two system settings are on: the global hotkey accessibility
 * service and the battery-optimization exemption. onCreate starts the persistent foreground
 * service. Every onResume rechecks both settings, since the user comes back here from the system
 * settings screens. Once both are on, it announces this, opens HomeActivity and finishes itself.
 * Otherwise it shows two tiles that open the matching system screens and speaks the steps still
 * missing.
 */
package com.melrevan.assistant.onboarding

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.melrevan.assistant.core.service.AccessibilityStatus
import com.melrevan.assistant.core.service.PersistentForegroundService
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import com.melrevan.assistant.home.HomeActivity

/**
 * Первый экран при запуске.
 *
 * Как только настройка завершена (служба доступности включена и приложение
 * добавлено в белый список экономии батареи), активити автоматически переходит
 * на [HomeActivity] и закрывается.
 */
class OnboardingActivity : GamepadActivity() {

    /**
     * lateinit, so getTileGrid throws if called before onCreate assigns the grid.
     */
    private lateinit var grid: TileGridView

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply { addView(grid) })

        // Запускаем постоянную фоновую службу.
        ContextCompat.startForegroundService(
            this,
            Intent(this, PersistentForegroundService::class.java),
        )
    }

    override fun onResume() {
        super.onResume()
        // Пользователь вернулся из системных настроек — обновить состояние.
        refreshItems()
    }

    // ── Пункты ─────────────────────────────────────────────────────────────

    private fun refreshItems() {
        // Both flags are read live from the system on each refresh and never cached, so a change
        // made in settings shows up on return.
        val accessibilityOn = AccessibilityStatus.isGlobalHotkeyServiceEnabled(this)
        val batteryOn = isIgnoringBatteryOptimizations()

        // Setup counts as complete only when both conditions hold; either one alone keeps the user
        // here.
        if (accessibilityOn && batteryOn) {
            // Всё настроено — закрываем onboarding и идём в приложение.
            Announcer.get(this).announce("Настройка завершена. Открываю главный экран")
            startActivity(Intent(this, HomeActivity::class.java))
            // finish removes onboarding from the back stack, and return skips building tiles for a
            // screen that is closing.
            finish()
            return
        }

        // Both tiles are always shown, with labels reflecting the current state. Tapping a tile
        // whose step is already done still opens its settings screen.
        val items = mutableListOf(
            TileItem(
                id = "accessibility",
                label = if (accessibilityOn) "Кнопка джойстика уже включена"
                else "Включить глобальную кнопку джойстика",
                onActivate = { openAccessibilitySettings() },
            ),
            TileItem(
                id = "battery",
                label = if (batteryOn) "Фоновая работа уже разрешена"
                else "Разрешить работу в фоне без ограничений",
                onActivate = { requestBatteryExemption() },
            ),
        )

        grid.setItems(items)

        // The message lists only the unfinished steps. With accessibility on and battery off, it
        // is the intro followed by only the background-work sentence.
        val announceText = buildString {
            append("Настройка приложения. ")
            if (!accessibilityOn) append("Сначала включите глобальную кнопку джойстика. ")
            if (!batteryOn) append("Затем разрешите работу в фоне.")
        }
        Announcer.get(this).announce(announceText)
    }

    // ── Действия ───────────────────────────────────────────────────────────

    private fun openAccessibilitySettings() {
        // Opens the system accessibility list; when the user returns, onResume calls refreshItems
        // again.
        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    /**
     * Открывает системный диалог «Разрешить работу в фоне без ограничений?».
     */
    private fun requestBatteryExemption() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The package: URI names this app as the one the system exemption dialog asks about.
            data = Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }

    /** Возвращает true, если приложение уже в белом списке экономии батареи. */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Asks PowerManager whether this package is exempt from battery optimizations.
        return pm.isIgnoringBatteryOptimizations(packageName)
    }
}
