/*
 * Builds one spoken status line from three parts (phone battery, the first connected gamepad or
 * joystick, and the current date and time), joins them and hands the result to the shared
 * Announcer. Each part is worked out again on every call and keeps no state between calls; only
 * the context is held.
 */
package com.melrevan.assistant.core.status

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.BatteryState
import android.os.BatteryManager
import android.os.Build
import android.view.InputDevice
import com.melrevan.assistant.core.tts.Announcer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Собирает и произносит короткий статус устройства:
 * - заряд телефона
 * - есть ли подключённый игровой контроллер (геймпад) и его заряд (если API позволяет)
 * - текущая дата и время
 */
class StatusAnnouncer(private val context: Context) {

    fun announceStatus() {
        // Parts are joined with ". ", so the engine hears three sentences, e.g. "Заряд телефона 80
        // процентов. Джойстик не подключён. Сегодня …".
        val phrase = listOf(phoneBatteryPhrase(), gamepadPhrase(), dateTimePhrase()).joinToString(". ")
        Announcer.get(context).announce(phrase)
    }

    private fun phoneBatteryPhrase(): String {
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery intent. If it is null, every extra falls back to -1.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1

        // Integer percent, truncated: level 45 with scale 50 gives 90. A missing level or a scale
        // of zero or less gives -1, which selects the "unknown" phrase.
        val pct = if (level >= 0 && scale > 0) (level * 100 / scale) else -1
        // A full battery also counts as charging, so a plugged-in full phone still gets ", на
        // зарядке".
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

        return if (pct >= 0) {
            buildString {
                append("Заряд телефона ")
                append(pct)
                append(" процентов")
                if (charging) append(", на зарядке")
            }
        } else {
            "Заряд телефона неизвестен"
        }
    }

    private fun gamepadPhrase(): String {
        val deviceIds = InputDevice.getDeviceIds().toList()
        // Only the first matching device is used. Each mask test needs all bits of that source
        // constant, and ids whose device lookup returns null are skipped.
        val gamepad = deviceIds
            .mapNotNull { InputDevice.getDevice(it) }
            .firstOrNull { device ->
                (device.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                    (device.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            } ?: return "Джойстик не подключён"

        // На Android 12+ можно попытаться узнать заряд контроллера
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val batteryState = gamepad.batteryState
                if (batteryState.isPresent) {
                    // Capacity is a fraction from 0 to 1 and is truncated, so 0.734 becomes 73.
                    val pct = (batteryState.capacity * 100).toInt()
                    val charging = batteryState.status == BatteryState.STATUS_CHARGING
                    buildString {
                        append("Джойстик подключён, заряд ")
                        append(pct)
                        append(" процентов")
                        if (charging) append(", на зарядке")
                    }
                } else {
                    "Джойстик подключён, статус заряда недоступен"
                }
            } else {
                "Джойстик подключён, статус заряда недоступен на этой версии Android"
            }
        } catch (_: Exception) {
            "Джойстик подключён, статус заряда недоступен"
        }
    }

    private fun dateTimePhrase(): String {
        // Day number, full month name, weekday and 24-hour time in Russian.
        val fmt = SimpleDateFormat("d MMMM, EEEE, HH:mm", Locale("ru"))
        val now = fmt.format(Date())
        return "Сегодня $now"
    }
}
