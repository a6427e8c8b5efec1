/*
 * Lists the voices Announcer offers for the current engine, placed after a fixed tile that opens
 * engine selection. The grid is rebuilt on each resume, which also covers returning from
 * EngineSelectionActivity, and again after every voice choice. Voice selection is synchronous:
 * selectVoice returns a Boolean that decides whether success is announced.
 */
package com.melrevan.assistant.settings

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

/**
 * Settings → Voice. Lists the voices of the currently selected engine as tiles; choosing
 * one switches the spoken voice. The first tile opens [EngineSelectionActivity] to change
 * the engine; coming back here re-reads the voice list.
 */
class VoiceSelectionActivity : GamepadActivity() {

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
        Announcer.get(this).announce("Выбор голоса озвучки")
        refreshItems()
    }

    internal fun refreshItems() {
        val announcer = Announcer.get(this)
        // The current voice is matched by id, so exactly the tile whose id equals currentVoiceId
        // gets the "Выбран. " prefix.
        val currentId = announcer.currentVoiceId()
        val voices = announcer.availableVoices()
        val changeEngine = TileItem("change_engine", "Сменить движок озвучки", {
            // No refresh is needed here, since coming back triggers onResume, which rebuilds the
            // list for whatever engine is then selected.
            startActivity(Intent(this, EngineSelectionActivity::class.java))
        })
        // An empty list still yields one tile, which suggests changing the engine, and choosing it
        // queries the voices again.
        val voiceTiles = if (voices.isEmpty()) {
            listOf(
                TileItem("empty", "Русские голоса не найдены на этом движке, попробуйте сменить движок", {
                    refreshItems()
                })
            )
        } else {
            voices.map { voice ->
                val mark = if (voice.id == currentId) "Выбран. " else ""
                TileItem(voice.id, mark + voice.label, {
                    // Only a true result is announced; on false nothing is said, but the grid is
                    // still redrawn below.
                    if (announcer.selectVoice(voice.id)) {
                        announcer.announce("Готово")
                    }
                    refreshItems()
                })
            }
        }
        // The change-engine tile always comes first, so two voices produce three tiles with the
        // voices at positions two and three.
        grid.setItems(listOf(changeEngine) + voiceTiles)
        grid.focusFirstIfNone()
    }
}
