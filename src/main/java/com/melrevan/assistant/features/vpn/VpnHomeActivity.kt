package com.melrevan.assistant.features.vpn

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

/** The two parts of the VPN section: the server list and the subscription. */
class VpnHomeActivity : GamepadActivity() {

    private lateinit var grid: TileGridView

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply { addView(grid) })
        grid.setItems(listOf(
            TileItem("servers", "Серверы", { startActivity(Intent(this, ServerListActivity::class.java)) }),
            TileItem("subscription", "Подписка", { startActivity(Intent(this, SubscriptionEditActivity::class.java)) }),
        ))
    }

    /** Spoken again on every return, for example after the subscription screen closes. */
    override fun onResume() {
        super.onResume()
        Announcer.get(this).announce("КВН")
        grid.focusFirstIfNone()
    }
}
