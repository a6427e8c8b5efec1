/*
 * Shows the chapters or tracks of one audiobook as tiles and opens the player at the chosen one.
 * Each resume reloads the list. A locally stored detail is shown at once. Otherwise a loading tile
 * is shown while a background thread fetches the detail and posts the result, or a retry tile,
 * back to the main thread. buildChapterEntries flattens the detail into entries that carry a track
 * index and a start offset, and onDetailLoaded turns each entry into a tile that launches
 * PlayerActivity.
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
 * Chapter/track list for one audiobook, shown in a plain [TileGridView].
 * A locally stored detail is used when present, otherwise it is fetched.
 * Individual chapters are listed when a track has two or more embedded
 * chapters, else one entry per track.
 */
class ChapterListActivity : GamepadActivity() {
    companion object {
        const val EXTRA_BOOK_ID = "book_id"
    }

    private lateinit var grid: TileGridView
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply { addView(grid) })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only the first, so the list is rebuilt and
        // announced again each time.
        loadChapters()
    }

    /**
     * Throws if the launching intent carries no EXTRA_BOOK_ID.
     */
    private val bookId: String
        get() = intent.getStringExtra(EXTRA_BOOK_ID)!!

    private fun loadChapters() {
        val id = bookId
        // A local copy skips the network, the loading tile and the loading announcement.
        DownloadManagerLocal.readLocalDetail(this, id)?.let { local ->
            onDetailLoaded(local)
            return
        }
        Announcer.get(this).announce("Главы. Загружаю...")
        showItems(listOf(TileItem(id = "loading", label = "Загрузка...", onActivate = {})))
        // The fetch runs off the main thread, and every grid or announcer call goes through
        // mainHandler back onto the main looper.
        thread {
            try {
                val detail = AudiobooksApi.fetchBookDetail(id)
                mainHandler.post { onDetailLoaded(detail) }
            } catch (e: Exception) {
                mainHandler.post {
                    // Falls back to the exception class name when the message is null or blank.
                    val reason = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
                    val msg = "Не удалось загрузить главы. Причина: $reason. Нажмите, чтобы обновить."
                    Announcer.get(this).announce(msg)
                    // Activating this tile calls loadChapters again and retries the whole load.
                    showItems(listOf(TileItem(id = "refresh", label = msg, onActivate = { loadChapters() })))
                }
            }
        }
    }

    /**
     * trackIndex points into detail.tracks, and startMs is the offset inside that track where
     * playback should begin.
     */
    private data class ChapterEntry(
        val trackIndex: Int,
        val startMs: Long,
        val title: String,
        val tileLabel: String,
    )

    private fun buildChapterEntries(detail: BookDetail): List<ChapterEntry> {
        val entries = mutableListOf<ChapterEntry>()
        for (t in detail.tracks) {
            // Only tracks with two or more chapters are split. A track with zero or one chapter
            // becomes a single entry that starts at 0.
            if (t.chapters.size >= 2) {
                t.chapters.forEachIndexed { i, ch ->
                    val durSuffix = ch.endSeconds?.let { ", ${formatDuration(it - ch.startSeconds)}" } ?: ""
                    // Numbering restarts at 1 for each track.
                    val base = ch.title.ifBlank { "Глава ${i + 1}" }
                    entries.add(
                        ChapterEntry(
                            trackIndex = detail.tracks.indexOf(t),
                            startMs = (ch.startSeconds * 1000).toLong(),
                            title = base,
                            tileLabel = base + durSuffix,
                        ),
                    )
                }
            } else {
                val durSuffix = t.durationSeconds?.let { ", ${formatDuration(it)}" } ?: ""
                entries.add(
                    ChapterEntry(
                        trackIndex = detail.tracks.indexOf(t),
                        startMs = 0L,
                        title = t.title,
                        tileLabel = t.title + durSuffix,
                    ),
                )
            }
        }
        return entries
    }

    private fun onDetailLoaded(detail: BookDetail) {
        val entries = buildChapterEntries(detail)
        Announcer.get(this).announce("Главы, ${entries.size}.")

        val items = entries.map { entry ->
            TileItem(
                id = "chapter_${entry.trackIndex}_${entry.startMs}",
                label = entry.tileLabel,
                onActivate = {
                    startActivity(
                        Intent(this, PlayerActivity::class.java)
                            // Pre-resolved track and start position for the player.
                            .putExtra(PlayerActivity.EXTRA_BOOK_ID, detail.id)
                            .putExtra(PlayerActivity.EXTRA_CHAPTER_INDEX, entry.trackIndex)
                            .putExtra(PlayerActivity.EXTRA_START_MS, entry.startMs)
                            .putExtra(PlayerActivity.EXTRA_CHAPTER_LABEL, entry.title),
                    )
                },
            )
        }
        showItems(items)
    }

    private fun showItems(items: List<TileItem>) {
        grid.setItems(items)
        // Focus goes to the first tile only if nothing is focused yet.
        grid.focusFirstIfNone()
    }
}
