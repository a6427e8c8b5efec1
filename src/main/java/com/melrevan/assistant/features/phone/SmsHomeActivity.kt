/*
 * Shows the SMS home screen as a grid of three tiles. One tile opens SmsComposeActivity, and the
 * other two open SmsMessageListActivity with a SmsMessageListMode. Each resume announces the
 * screen title and focuses the first tile if no tile has focus.
 */
package com.melrevan.assistant.features.phone

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

class SmsHomeActivity : GamepadActivity() {
    private lateinit var grid: TileGridView
    /**
     * grid is lateinit and is only assigned in onCreate, so calling this before onCreate throws.
     */
    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply { addView(grid) })
        grid.setItems(listOf(
            TileItem("compose", "Написать новое", { startActivity(Intent(this, SmsComposeActivity::class.java)) }),
            TileItem("unread", "Непрочитанные СМС", { openList(SmsMessageListMode.UNREAD) }),
            TileItem("all", "Все СМС", { openList(SmsMessageListMode.ALL) }),
        ))
    }

    private fun openList(mode: SmsMessageListMode) {
        // The mode is sent as its enum name string, for example "UNREAD" for
        // SmsMessageListMode.UNREAD.
        startActivity(Intent(this, SmsMessageListActivity::class.java).putExtra(SmsMessageListActivity.EXTRA_MODE, mode.name))
    }

    override fun onResume() {
        super.onResume()
        Announcer.get(this).announce("СМС")
        grid.focusFirstIfNone()
    }
}
