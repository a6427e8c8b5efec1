/*
 * Shows a two-tile grid that opens either the capture screen or AskGoogleActivity. On every resume
 * it speaks the feature title and moves focus to the first tile if no tile has it yet.
 */
package com.melrevan.assistant.features.photoassist

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

/**
 * Главный экран «Опиши фото»: плитки «Сделать фото» (PhotoAssistActivity)
 * и «Спросить у Google» (AskGoogleActivity).
 */
class PhotoAssistHomeActivity : GamepadActivity() {

    private lateinit var grid: TileGridView

    /**
     * Gives GamepadActivity access to the grid. grid is lateinit and set in onCreate, so reading
     * this earlier throws.
     */
    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply { addView(grid) })

        // Each tile starts its own activity on top of this one. Returning from it resumes this
        // screen, which repeats the title announcement.
        grid.setItems(
            listOf(
                TileItem(
                    id = "take_photo",
                    label = "Сделать фото",
                    onActivate = { startActivity(Intent(this, PhotoAssistActivity::class.java)) }
                ),
                TileItem(
                    id = "ask_google",
                    label = "Спросить у Google",
                    onActivate = { startActivity(Intent(this, AskGoogleActivity::class.java)) }
                )
            )
        )
    }

    override fun onResume() {
        super.onResume()
        Announcer.get(this).announce("Опиши фото")
        grid.focusFirstIfNone()
    }
}
