/*
 * Reports whether GlobalHotkeyAccessibilityService from this package appears in the system's
 * colon-separated setting of enabled accessibility services.
 */
package com.melrevan.assistant.core.service

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object AccessibilityStatus {
    fun isGlobalHotkeyServiceEnabled(context: Context): Boolean {
        val expectedComponent = ComponentName(
            context.packageName,
            GlobalHotkeyAccessibilityService::class.java.name
        ).flattenToString()

        val enabledServices = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false

        // Each entry is compared case-insensitively against the flattened package/class name; a
        // missing setting returns false earlier.
        return enabledServices.split(':').any { it.equals(expectedComponent, ignoreCase = true) }
    }
}
