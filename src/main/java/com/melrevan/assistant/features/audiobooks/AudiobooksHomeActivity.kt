/*
 * Shows the audiobooks home screen as one tile grid inside a frame. Each tile opens another
 * screen: the book list in ALL or DOWNLOADED mode, or the filter list for genre, author or series.
 * On every resume it speaks the section title and focuses the first tile if no tile has focus.
 */
package com.melrevan.assistant.features.audiobooks

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

class AudiobooksHomeActivity : GamepadActivity() {
    private lateinit var grid: TileGridView

    /**
     * This works only after onCreate assigns grid. An earlier call throws, because the lateinit
     * field is still unset.
     */
    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        grid = TileGridView(this)
        val root = FrameLayout(this)
        root.addView(grid)
        setContentView(root)

        grid.setItems(listOf(
            TileItem("all", "Все книги", {
                startActivity(Intent(this, BookListActivity::class.java).putExtra(BookListActivity.EXTRA_MODE, "ALL"))
            }),
            filterTile("genres",   "По жанрам",  FilterDimension.GENRE),
            filterTile("authors",  "По авторам", FilterDimension.AUTHOR),
            filterTile("series",   "По сериям",  FilterDimension.SERIES),
            TileItem("downloaded", "Скачанные книги", {
                startActivity(Intent(this, BookListActivity::class.java).putExtra(BookListActivity.EXTRA_MODE, "DOWNLOADED"))
            })
        ))
    }

    /**
     * The dimension is sent as its enum constant name, so the extra holds a string such as GENRE
     * rather than the enum itself.
     */
    private fun filterTile(id: String, label: String, dimension: FilterDimension) =
        TileItem(id, label, {
            startActivity(
                Intent(this, FilterListActivity::class.java)
                    .putExtra(FilterListActivity.EXTRA_DIMENSION, dimension.name)
            )
        })

    override fun onResume() {
        super.onResume()
        Announcer.get(this).announce("Аудиокниги")
        grid.focusFirstIfNone()
    }
}
