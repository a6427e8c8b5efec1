package com.melrevan.assistant.settings

import android.content.Context
import android.content.Intent

import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

/**
 * Adds the standard "Настройки" entry as the corner item of a tile grid; choosing it
 * opens [SettingsActivity].
 */
fun TileGridView.installSettingsEntry(context: Context) {
    // The caller's context starts SettingsActivity; choosing the tile always opens a new settings
    // screen.
    setCornerItem(
        TileItem("settings", "Настройки", {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        })
    )
}
