/*
 * Shows the speech engines reported by Announcer as a gamepad-navigable tile grid, rebuilding the
 * list on every resume and after each switch attempt. A tile's action asks Announcer to select
 * that engine with a completion callback, then announces the result and redraws the grid so the
 * "Выбран." mark moves to the engine now in use. The grid is created in onCreate and has to exist
 * before getTileGrid or refreshItems run.
 */
package com.melrevan.assistant.settings

import android.os.Bundle
import android.widget.FrameLayout

import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

/**
 * List of available speech synthesis engines. Each engine is a tile: choosing one
 * switches the app's spoken voice to that engine.
 */
class EngineSelectionActivity : GamepadActivity() {

    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var grid: TileGridView

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        val root = FrameLayout(this).apply { addView(grid) }
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        Announcer.get(this).announce("Выбор движка озвучки")
        refreshItems()
    }

    internal fun refreshItems() {
        val announcer = Announcer.get(this)
        val currentId = announcer.currentEngineId()
        val engines = announcer.availableEngines()
        // An empty engine list still yields one tile, and choosing it queries the engines again,
        // so the grid is never left blank.
        val items = if (engines.isEmpty()) {
            listOf(
                TileItem("empty", "Движки озвучки не найдены", {
                    refreshItems()
                })
            )
        } else {
            engines.map { engine ->
                val mark = if (engine.packageName == currentId) "Выбран. " else ""
                TileItem(engine.packageName, mark + engine.label, {
                    Announcer.get(this).announce("Переключаю движок озвучки")
                    announcer.selectEngine(engine.packageName) { ok ->
                        runOnUiThread {
                            Announcer.get(this).announce(if (ok) "Готово" else "Не удалось включить этот движок")
                            refreshItems()
                        }
                    }
                })
            }
        }
        grid.setItems(items)
        grid.focusFirstIfNone()
    }
}
