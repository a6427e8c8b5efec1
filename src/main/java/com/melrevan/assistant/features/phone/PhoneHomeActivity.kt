/*
 * Builds a two-tile grid whose tiles start CallsHomeActivity or SmsHomeActivity. On each resume it
 * announces the section title and calls focusFirstIfNone on the grid, so focus is handled again
 * after returning from either sub-screen.
 */
package com.melrevan.assistant.features.phone

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

/** The two sub-sections of Phone: calls and SMS. */
class PhoneHomeActivity : GamepadActivity() {

    /**
     * Since this is lateinit, getTileGrid must not be called before onCreate has assigned it.
     */
    private lateinit var grid: TileGridView

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        grid = TileGridView(this)
        val root = FrameLayout(this).apply { addView(grid) }
        setContentView(root)

        val items = listOf(
            TileItem("calls", "Звонки", {
                startActivity(Intent(this, CallsHomeActivity::class.java))
            }),
            TileItem("sms", "СМС", {
                startActivity(Intent(this, SmsHomeActivity::class.java))
            })
        )
        // The tiles are set only here, so the grid content stays fixed for the life of the
        // activity.
        grid.setItems(items)
    }

    override fun onResume() {
        super.onResume()
        Announcer.get(this).announce("Телефон")
        grid.focusFirstIfNone()
    }
}
