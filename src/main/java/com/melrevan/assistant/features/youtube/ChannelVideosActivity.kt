/*
 * Shows a channel's uploaded videos as a gamepad-driven tile grid and pages in more videos when
 * focus moves down past the last tile. Each resume fetches the first page on a background thread.
 * The handler then posts the result to onResultsLoaded, which either replaces or extends items and
 * rebuilds the tiles. nextPageToken and isLoadingMore gate further page requests. A failed first
 * load leaves a single tile that retries, while a failed later page only clears the loading flag.
 */
package com.melrevan.assistant.features.youtube

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import kotlin.concurrent.thread

class ChannelVideosActivity : GamepadActivity() {

    companion object {
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val EXTRA_CHANNEL_TITLE = "channel_title"
    }

    /**
     * This getter is read inside the loader threads, so a missing extra throws there, is caught,
     * and is reported as a load failure.
     */
    private val channelId get() = intent.getStringExtra(EXTRA_CHANNEL_ID)!!
    private val channelTitle get() = intent.getStringExtra(EXTRA_CHANNEL_TITLE) ?: "Канал"

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Tile positions in the grid map one-to-one onto this list.
     */
    private var items: List<VideoSummary> = emptyList()
    /**
     * A null value means there are no further pages, and maybeLoadMore then returns at once.
     */
    private var nextPageToken: String? = null
    private var isLoadingMore = false

    private lateinit var grid: TileGridView
    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply { addView(grid) })
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, returning from the player reloads from page one.
        loadFirstPage()
    }

    override fun handleGamepadAction(action: GamepadAction) {
        // Moving down from the last tile fetches the next page, if any.
        if (action == GamepadAction.NAVIGATE_DOWN) {
            val idx = grid.currentFocusedIndex()
            // With 20 items, pressing down on index 19 starts a fetch, and super still handles the
            // move itself.
            if (idx != null && items.isNotEmpty() && idx >= items.size - 1) {
                maybeLoadMore()
            }
        }
        super.handleGamepadAction(action)
    }

    private fun loadFirstPage() {
        // Clearing the token stops a down press during the reload from requesting a page of the
        // old listing.
        nextPageToken = null
        Announcer.get(this).announce("$channelTitle. Загружаю видео...")
        grid.setItems(listOf(TileItem("loading", "Загрузка...", {})))
        thread {
            try {
                val page = YoutubeApi.channelUploads(channelId)
                mainHandler.post { onResultsLoaded(page, replace = true) }
            } catch (e: Exception) {
                mainHandler.post { onLoadFailed(e) }
            }
        }
    }

    private fun maybeLoadMore() {
        val token = nextPageToken ?: return
        if (isLoadingMore) return
        isLoadingMore = true
        thread {
            try {
                val page = YoutubeApi.channelUploads(channelId, token)
                mainHandler.post { onResultsLoaded(page, replace = false) }
            } catch (e: Exception) {
                // The token is kept, so the next down press on the last tile retries the same
                // page.
                mainHandler.post { isLoadingMore = false }
            }
        }
    }

    private fun onResultsLoaded(page: VideoPage, replace: Boolean) {
        isLoadingMore = false
        nextPageToken = page.nextPageToken
        // Focus is read before setItems rebuilds the grid, so after 20 more videos arrive, focus
        // stays on index 19 instead of being lost.
        val prevIndex = if (replace) null else grid.currentFocusedIndex()
        items = if (replace) page.items else items + page.items
        if (items.isEmpty()) {
            val announce = "У канала «$channelTitle» пока нет видео."
            Announcer.get(this).announce(announce)
            grid.setItems(listOf(TileItem("empty", announce, {})))
            return
        }
        if (replace) {
            val announce = buildString {
                append("$channelTitle. Видео: ${items.size}")
                if (nextPageToken != null) append(", есть ещё")
                append(".")
            }
            Announcer.get(this).announce(announce)
        }
        grid.setItems(buildTiles())
        // If an append finds no focused tile, focus is left unchanged.
        when {
            replace -> grid.focusFirstIfNone()
            prevIndex != null -> grid.focusItem(prevIndex)
        }
    }

    private fun buildTiles(): List<TileItem> =
        items.map { video ->
            TileItem(
                video.id,
                video.title + (video.durationSeconds?.let { ", ${formatVideoDuration(it)}" } ?: ""),
                {
                    startActivity(
                        Intent(this, VideoPlayerActivity::class.java)
                            .putExtra(VideoPlayerActivity.EXTRA_VIDEO_ID, video.id)
                            .putExtra(VideoPlayerActivity.EXTRA_VIDEO_TITLE, video.title)
                    )
                }
            )
        }

    private fun onLoadFailed(e: Exception) {
        isLoadingMore = false
        // The exception's class name is used when its message is null or blank.
        val reason = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        val msg = "Не удалось загрузить видео канала. Причина: $reason. Нажмите, чтобы обновить."
        Announcer.get(this).announce(msg)
        // Tapping this tile calls loadFirstPage, which also resets paging.
        grid.setItems(listOf(TileItem("refresh", msg, { loadFirstPage() })))
    }
}
