/*
 * Shows the calls menu as a four-tile grid. Two tiles start CallLogListActivity with a
 * CallLogMode: ALL for recent calls and MISSED for missed ones. The other two start
 * ContactListActivity and DialerActivity. onCreate builds the grid and fills it with tiles, and
 * onResume announces the section title each time the screen comes back to the front.
 */
package com.melrevan.assistant.features.phone

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

class CallsHomeActivity : GamepadActivity() {

    /**
     * Since this is lateinit, getTileGrid throws if it is called before onCreate assigns the grid.
     */
    private lateinit var grid: TileGridView

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        grid = TileGridView(this)
        val root = FrameLayout(this).apply { addView(grid) }
        setContentView(root)

        val items = listOf(
            TileItem("recent", "Последние", {
                openLog(CallLogMode.ALL)
            }),
            TileItem("contacts", "Телефонная книга", {
                startActivity(Intent(this, ContactListActivity::class.java))
            }),
            TileItem("missed", "Пропущенные", {
                openLog(CallLogMode.MISSED)
            }),
            TileItem("dialer", "Набор номера", {
                startActivity(Intent(this, DialerActivity::class.java))
            })
        )
        grid.setItems(items)
    }

    private fun openLog(mode: CallLogMode) {
        // The extra carries the enum's name string, for example "MISSED", not the enum value
        // itself.
        startActivity(Intent(this, CallLogListActivity::class.java).putExtra(CallLogListActivity.EXTRA_MODE, mode.name))
    }

    override fun onResume() {
        super.onResume()
        Announcer.get(this).announce("Звонки")
        // This runs after the announcement on every resume, including on return from any
        // sub-screen.
        grid.focusFirstIfNone()
    }
}
