/*
 * Shows an empty tile grid and speaks the title from EXTRA_TITLE followed by a fixed notice.
 */
package com.melrevan.assistant.core.ui

import android.os.Bundle
import android.widget.FrameLayout
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.tiles.TileGridView

/**
 * Generic placeholder for features that are not ready yet.
 * Announces a notice on launch; back leaves the screen.
 */
class StubFeatureActivity : GamepadActivity() {

    /**
     * Assigned in onCreate, so getTileGrid throws if called before then.
     */
    private lateinit var grid: TileGridView
    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        val root = FrameLayout(this).apply { addView(grid) }
        setContentView(root)
        // With no items, grid navigation does nothing and only BACK has an effect.
        grid.setItems(emptyList())

        // A missing extra gives an empty title, so the notice starts with a bare period.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        Announcer.get(this).announce(
            "$title. Модуль ещё не готов. Кружок — назад, на главный экран."
        )
    }

    companion object {
        const val EXTRA_TITLE = "extra_title"
    }
}
