/*
 * Shows a tile grid of the values in one book grouping, chosen by the launching intent. Each time
 * the screen resumes it fetches the values on a background thread and posts the result back to the
 * main looper. While loading, after a failure and on an empty result, the grid holds a single tile
 * with spoken text, and the failure and empty tiles reload when pressed. Pressing a value tile
 * opens BookListActivity with the matching list mode and that value.
 */
package com.melrevan.assistant.features.audiobooks

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import kotlin.concurrent.thread

/**
 * Lists the values of one [dimension] (genres / authors / series) and opens
 * [BookListActivity] with the matching `mode` + `filter_value`.
 */
class FilterListActivity : GamepadActivity() {

    /**
     * Created in onCreate, so getTileGrid must not be called before then.
     */
    private lateinit var grid: TileGridView
    /**
     * Lets the worker thread hand results back to the UI thread, which is the only thread that
     * touches the grid and announcer.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply { addView(grid) })
    }

    /**
     * Reloads on every resume, so coming back from a book list fetches the values again.
     */
    override fun onResume() {
        super.onResume()
        loadValues()
    }

    /**
     * A missing extra falls back to GENRE; a name that matches no constant makes valueOf throw.
     */
    private fun dimension(): FilterDimension =
        FilterDimension.valueOf(intent.getStringExtra(EXTRA_DIMENSION) ?: "GENRE")

    private fun screenTitle(): String = when (dimension()) {
        FilterDimension.GENRE -> "Жанры"
        FilterDimension.AUTHOR -> "Авторы"
        FilterDimension.SERIES -> "Серии"
    }

    private fun loadValues() {
        // Read before the thread starts, so the loading, failure and success messages all use the
        // same title.
        val title = screenTitle()
        Announcer.get(this).announce("$title. Загружаю список...")
        showItems(listOf(TileItem("loading", "Загрузка...", {})))

        thread {
            try {
                val values = when (dimension()) {
                    FilterDimension.GENRE -> AudiobooksApi.fetchGenres()
                    FilterDimension.AUTHOR -> AudiobooksApi.fetchAuthors()
                    FilterDimension.SERIES -> AudiobooksApi.fetchSeries()
                }
                mainHandler.post { onLoaded(title, values) }
            } catch (e: Exception) {
                mainHandler.post {
                    // Uses the class name when the message is null or blank, e.g. a message-less
                    // IOException gives "IOException".
                    val reason = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
                    val failText = "Не удалось загрузить «$title». Причина: $reason. " +
                        "Нажмите, чтобы обновить."
                    Announcer.get(this).announce(failText)
                    showItems(listOf(TileItem("refresh", failText, { loadValues() })))
                }
            }
        }
    }

    private fun onLoaded(title: String, values: List<String>) {
        if (values.isEmpty()) {
            val emptyText = "В разделе «$title» пусто. Пока ничего нет."
            Announcer.get(this).announce(emptyText)
            showItems(listOf(TileItem("empty", emptyText, { loadValues() })))
            return
        }
        Announcer.get(this).announce("$title, ${values.size}.")

        // Maps each dimension one-to-one onto the list mode that BookListActivity filters by.
        val listMode = when (dimension()) {
            FilterDimension.GENRE -> BookListMode.GENRE
            FilterDimension.AUTHOR -> BookListMode.AUTHOR
            FilterDimension.SERIES -> BookListMode.SERIES
        }
        // Each tile uses the value itself as both its id and its label.
        val items = values.map { value ->
            TileItem(value, value, {
                startActivity(
                    Intent(this, BookListActivity::class.java)
                        .putExtra(BookListActivity.EXTRA_MODE, listMode.name)
                        .putExtra(BookListActivity.EXTRA_FILTER_VALUE, value),
                )
            })
        }
        showItems(items)
    }

    private fun showItems(items: List<TileItem>) {
        grid.setItems(items)
        // Moves focus to the first tile only when no tile has focus yet.
        grid.focusFirstIfNone()
    }

    companion object {
        /** Intent extra: FilterDimension name. */
        const val EXTRA_DIMENSION = "dimension"
    }
}
