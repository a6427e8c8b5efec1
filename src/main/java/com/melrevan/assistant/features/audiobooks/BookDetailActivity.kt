/*
 * Shows one audiobook's details as a tile grid and speaks a summary of it through Announcer. On
 * each resume, loadDetail uses the locally stored detail if there is one; otherwise it fetches the
 * detail on a background thread and posts the result back through mainHandler. renderDetail builds
 * the action tiles, or hands off to watchDownload while the book has an active download.
 * watchDownload reschedules itself every 3 seconds through the single progressPoller field until
 * the state leaves RUNNING, then re-renders. The poller is removed on pause and at the start of
 * each render, so at most one check is pending.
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

class BookDetailActivity : GamepadActivity() {

    companion object {
        const val EXTRA_BOOK_ID = "book_id"
    }

    private lateinit var grid: TileGridView
    /**
     * Every UI update coming from the fetch thread or the poll runnable runs on the main looper
     * through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the one pending delayed progress check, or null, so that onPause and renderDetail can
     * cancel it.
     */
    private var progressPoller: Runnable? = null

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        val container = FrameLayout(this).apply { addView(grid) }
        setContentView(container)
    }

    override fun onResume() {
        super.onResume()
        loadDetail()
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the screen is hidden. onResume calls loadDetail again, which
        // restarts polling if the download is still active.
        progressPoller?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * Throws if the activity was started without EXTRA_BOOK_ID.
     */
    private fun bookId(): String = intent.getStringExtra(EXTRA_BOOK_ID)!!

    private fun loadDetail() {
        val id = bookId()
        // A local copy skips both the network request and the loading tile.
        val cached = DownloadManagerLocal.readLocalDetail(this, id)
        if (cached != null) {
            Announcer.get(this).announce(buildAnnouncement(cached))
            renderDetail(cached)
            return
        }
        Announcer.get(this).announce("Загружаю книгу...")
        showItems(listOf(TileItem("loading", "Загрузка...", {})))
        // The request runs off the main thread, and both outcomes are posted back to it.
        thread {
            try {
                val detail = AudiobooksApi.fetchBookDetail(id)
                mainHandler.post {
                    Announcer.get(this).announce(buildAnnouncement(detail))
                    renderDetail(detail)
                }
            } catch (e: Exception) {
                // When the message is null or blank, the class name is used instead, for example
                // "SocketTimeoutException".
                val reason = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
                val errorText = "Не удалось загрузить книгу. Причина: $reason. Нажмите, чтобы обновить."
                mainHandler.post {
                    Announcer.get(this).announce(errorText)
                    // The only tile retries the whole load when pressed.
                    showItems(listOf(TileItem("refresh", errorText, { loadDetail() })))
                }
        } }
    }

    private fun renderDetail(detail: BookDetail) {
        // Cancels any queued check first, so an old runnable cannot later replace the tiles built
        // here.
        progressPoller?.let { mainHandler.removeCallbacks(it) }
        progressPoller = null

        // While a download is active, its progress view replaces the normal tiles.
        val active = DownloadManagerLocal.activeDownload(detail.id)
        if (active != null) {
            watchDownload(detail, active, firstRender = true)
            return
        }

        val isLocal = DownloadManagerLocal.isDownloaded(this, detail.id)
        // A saved position labels the first tile as continue and opens the player at the saved
        // chapter; without one, playback starts at chapter 0.
        val position = PlaybackPosition.get(this, detail.id)
        val items = mutableListOf<TileItem>().apply {
            add(TileItem(
                "listen",
                if (position != null) "Продолжить" else "Слушать",
                { openPlayer(detail, position?.chapterIndex ?: 0) },
            ))
            add(TileItem("description", "Описание", {
                startActivity(Intent(this@BookDetailActivity, DescriptionActivity::class.java)
                    .putExtra(DescriptionActivity.EXTRA_TITLE, detail.title)
                    .putExtra(DescriptionActivity.EXTRA_TEXT, detail.description))
            }))
            // Shows either the download tile or the remove tile, depending on whether a local copy
            // exists.
            if (isLocal) {
                add(TileItem("remove_download", "Удалить скачанное", {
                    removeDownload(detail.id)
                }))
            } else {
                add(TileItem("download", "Скачать книгу", { startDownload(detail) }))
            }
            add(TileItem("chapters", "Главы, ${detail.tracks.size}", {
                startActivity(Intent(this@BookDetailActivity, ChapterListActivity::class.java)
                    .putExtra(ChapterListActivity.EXTRA_BOOK_ID, detail.id))
            }))
        }
        showItems(items)
    }

    private fun watchDownload(detail: BookDetail, active: ActiveDownload, firstRender: Boolean) {
        when (active.state) {
            DownloadState.RUNNING -> {
                val text = "Скачивание «${detail.title}»: ${active.done} из ${active.total}"
                val items = listOf(
                    TileItem("downloading", text, {}),
                    TileItem("cancel_download", "Отменить скачивание и удалить", {
                        // The tiles are not rebuilt here; the next scheduled check picks up the
                        // changed state.
                        DownloadManagerLocal.cancelDownload(detail.id)
                        Announcer.get(this).announce("Отменяю скачивание")
                    }),
                )
                // Only the first render announces the progress text and resets focus; later checks
                // swap the items through updateItemsSilently with no announcement.
                if (firstRender) {
                    Announcer.get(this).announce(text)
                    showItems(items)
                } else {
                    grid.updateItemsSilently(items)
                }
                // Re-check the download state every 3 seconds until it is no longer running.
                progressPoller = Runnable {
                    val still = DownloadManagerLocal.activeDownload(detail.id)
                    if (still != null) {
                        watchDownload(detail, still, firstRender = false)
                    } else {
                        renderDetail(detail)
                    }
                }.also { mainHandler.postDelayed(it, 3000) }
            }
            DownloadState.COMPLETED -> {
                // Each finished state clears its entry, announces the outcome once and re-renders,
                // which shows the normal tiles unless activeDownload still reports this book.
                DownloadManagerLocal.clearFinishedDownload(detail.id)
                Announcer.get(this).announce("Книга скачана")
                renderDetail(detail)
            }
            DownloadState.FAILED -> {
                DownloadManagerLocal.clearFinishedDownload(detail.id)
                Announcer.get(this).announce(
                    "Не удалось скачать книгу. Причина: ${active.errorMessage ?: "неизвестная ошибка"}")
                renderDetail(detail)
            }
            DownloadState.CANCELLED -> {
                DownloadManagerLocal.clearFinishedDownload(detail.id)
                Announcer.get(this).announce("Скачивание отменено")
                renderDetail(detail)
            }
        }
    }

    /**
     * For example, with no narrator, series or genres, year 2001 and no total duration, the result
     * is "Title, автор Name, 2001 год. " followed by the description.
     */
    private fun buildAnnouncement(detail: BookDetail): String = buildString {
        append(detail.title)
        append(", автор ${detail.author}")
        if (detail.narrator.isNotBlank()) append(", читает ${detail.narrator}")
        if (detail.series.isNotBlank()) append(", серия «${detail.series}»")
        detail.year?.let { append(", $it год") }
        if (detail.genres.isNotEmpty()) append(", жанр: ${detail.genres.joinToString(", ")}")
        // The duration part is added only when totalDurationSecondsOrNull returns a value.
        detail.totalDurationSecondsOrNull()?.let { append(", общее время ${formatDuration(it)}") }
        append(". ")
        append(detail.description)
    }

    private fun openPlayer(detail: BookDetail, chapterIndex: Int) {
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_BOOK_ID, detail.id)
            .putExtra(PlayerActivity.EXTRA_CHAPTER_INDEX, chapterIndex))
    }

    private fun startDownload(detail: BookDetail) {
        DownloadManagerLocal.startDownload(this, detail)
        // Re-renders right away, so a download that is now active switches the screen to the
        // progress view.
        renderDetail(detail)
    }

    private fun removeDownload(bookId: String) {
        DownloadManagerLocal.deleteDownload(this, bookId)
        Announcer.get(this).announce("Скачанная копия удалена")
        // Reloads from scratch, so the detail is read locally again or fetched if no local copy
        // remains.
        loadDetail()
    }

    private fun showItems(items: List<TileItem>) {
        grid.setItems(items)
        grid.focusFirstIfNone()
    }
}
