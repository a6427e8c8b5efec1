package com.melrevan.assistant.features.audiobooks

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

/**
 * Book list screen. [BookListMode.DOWNLOADED] shows the local list of what is on this
 * device; the other modes ([BookListMode.ALL] / GENRE / AUTHOR / SERIES) load from the
 * server. Both share this grid layout; what (and where from) they load depends on the mode.
 */
class BookListActivity : GamepadActivity() {

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_FILTER_VALUE = "filter_value"

        /** How often the downloaded-books list re-reads progress while a download runs. */
        private const val DOWNLOAD_POLL_INTERVAL_MS = 3_000L
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var grid: TileGridView

    /** A downloaded title selected for deletion, awaiting OK / cancel (see handleGamepadAction). */
    private var pendingDelete: DownloadedEntry? = null

    /** The entries currently shown, so a context-menu press can identify the focused one. */
    private var downloadedEntries: List<DownloadedEntry> = emptyList()

    /** Re-polls the downloaded list while any title is still downloading. */
    private var downloadedPoller: Runnable? = null

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        grid = TileGridView(this)

        // FrameLayout keeps the grid filling the whole screen.
        val container = FrameLayout(this)
        container.addView(grid)
        setContentView(container)
    }

    override fun onResume() {
        super.onResume()
        loadBooks()
    }

    override fun onPause() {
        super.onPause()
        // Stops the download poller while the screen is hidden; onResume reloads the list, which
        // starts polling again if needed.
        downloadedPoller?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * A missing extra means ALL. An unknown name makes valueOf throw IllegalArgumentException.
     */
    private fun mode(): BookListMode =
        BookListMode.valueOf(intent.getStringExtra(EXTRA_MODE) ?: BookListMode.ALL.name)

    /** The genre / author / series value for [BookListMode.GENRE] / [BookListMode.AUTHOR] / [BookListMode.SERIES]; null otherwise. */
    private fun filterValue(): String? = intent.getStringExtra(EXTRA_FILTER_VALUE)

    private fun screenTitle(): String = when (mode()) {
        BookListMode.ALL -> "Все книги"
        BookListMode.GENRE, BookListMode.AUTHOR, BookListMode.SERIES -> filterValue() ?: "Книги"
        BookListMode.DOWNLOADED -> "Скачанные книги"
    }

    private fun loadBooks() {
        // Downloaded mode reads the local list directly — no server call.
        if (mode() == BookListMode.DOWNLOADED) {
            loadDownloaded()
            return
        }

        // The title is read once here so the loading, success and failure messages all name the
        // same section.
        val title = screenTitle()

        Announcer.get(this).announce("$title. Загружаю список...")

        // Always start from a clean screen: a loading item replaces whatever
        // was there before, so no stale book list remains while data is fetched.
        showItems(listOf(TileItem("loading", "Загрузка...", {})))

        // The fetch blocks — never run it on the main thread.
        thread {
            try {
                val books = when (mode()) {
                    BookListMode.ALL -> AudiobooksApi.fetchBooks()
                    BookListMode.GENRE -> AudiobooksApi.fetchBooks(genre = filterValue())
                    BookListMode.AUTHOR -> AudiobooksApi.fetchBooks(author = filterValue())
                    BookListMode.SERIES -> AudiobooksApi.fetchBooks(series = filterValue())
                    BookListMode.DOWNLOADED -> emptyList() // handled by loadDownloaded()
                }

                // Results are posted back to the main looper, because the grid and announcer are
                // used from there.
                mainHandler.post { onBooksLoaded(title, books) }
            } catch (e: Exception) {
                mainHandler.post { onLoadFailed(title, e) }
            }
        }
    }

    private fun onBooksLoaded(title: String, books: List<BookSummary>) {
        if (books.isEmpty()) {
            val message = "В разделе «$title» пусто. Книг здесь нет."
            Announcer.get(this).announce(message)
            // Activating the empty tile fetches the list again.
            showItems(listOf(TileItem(id = "empty", label = message, onActivate = { loadBooks() })))
            return
        }
        val tiles = mutableListOf(
            TileItem(
                id = "count",
                label = "$title. Всего книг: ${books.size}.",
                onActivate = {},
            ),
        )
        tiles.addAll(
            books.map { book ->
                TileItem(
                    id = book.id,
                    label = "${book.title}, ${book.author}" +
                        (book.year?.let { ", $it" } ?: "") +
                        (book.totalDurationSeconds?.let { ", ${formatDuration(it)}" } ?: ""),
                    onActivate = {
                        startActivity(
                            Intent(this, BookDetailActivity::class.java)
                                .putExtra(BookDetailActivity.EXTRA_BOOK_ID, book.id),
                        )
                    },
                )
            },
        )
        showItems(tiles)
    }

    private fun onLoadFailed(title: String, e: Exception) {
        // A null or blank exception message falls back to the exception class name, so the spoken
        // reason is never empty.
        val reason = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        val message = "Не удалось загрузить «$title». Причина: $reason. Нажмите, чтобы обновить."
        Announcer.get(this).announce(message)
        showItems(listOf(TileItem(id = "refresh", label = message, onActivate = { loadBooks() })))
    }

    /**
     * Builds the downloaded-books list from the local entries. Finished books open
     * their details page; in-progress ones are not playable, so pressing them only
     * announces how far along the download is. While anything is still downloading
     * the list re-reads itself every [DOWNLOAD_POLL_INTERVAL_MS].
     *
     * On a live refresh ([announce] = false) with the same number of titles, the items
     * are updated in place (labels only, via [TileGridView.updateItemsSilently])
     * so the reader's current position in the list is not lost — only a title appearing
     * or disappearing rebuilds the grid, and that rebuild is announced.
     */
    private fun loadDownloaded(announce: Boolean = true) {
        // Drop any already scheduled poll first, so that a call from onResume, performDelete or
        // the poller itself leaves at most one poll queued.
        downloadedPoller?.let { mainHandler.removeCallbacks(it) }

        val entries = DownloadManagerLocal.listDownloadedEntries(this)
        // Only the count is compared, and it must be read before downloadedEntries is replaced. A
        // title swapped for another at the same count is refreshed in place, without an
        // announcement.
        val structureSame = entries.size == downloadedEntries.size
        // The tiles are built from this list in the same order, so a focused grid index maps
        // straight to its entry in askDeleteConfirmation.
        downloadedEntries = entries

        if (entries.isEmpty()) {
            // With no titles left there is nothing a pending delete could refer to.
            pendingDelete = null
            val message = "Скачанных книг нет."
            Announcer.get(this).announce(message)
            showItems(listOf(TileItem(id = "empty", label = message, onActivate = { loadDownloaded() })))
            return
        }

        val tiles = entries.map { entry -> downloadedTile(entry) }

        if (announce || !structureSame) {
            // A fresh screen (or a title appeared / deleted): rebuild and say so.
            // A rebuild also drops any pending-delete prompt — the index it
            // pointed at may now be a different title.
            pendingDelete = null
            // Every entry that is not Finished is counted as in progress.
            val finishedCount = entries.count { it is DownloadedEntry.Finished }
            val inProgressCount = entries.size - finishedCount
            val summary = if (inProgressCount > 0) {
                "Скачанные книги. Скачано: $finishedCount. В процессе: $inProgressCount."
            } else {
                "Скачанные книги. Скачано: $finishedCount."
            }
            Announcer.get(this).announce(summary)
            showItems(tiles)
        } else {
            // Same list, new progress numbers: refresh in place without announcing.
            grid.updateItemsSilently(tiles)
        }

        // Keep watching the list while any title is still downloading.
        if (entries.any { it is DownloadedEntry.InProgress }) {
            downloadedPoller = Runnable {
                // The poll only refreshes the list in downloaded mode, and then silently.
                if (mode() == BookListMode.DOWNLOADED) {
                    loadDownloaded(announce = false)
                }
            }
            // postDelayed runs once; each run calls loadDownloaded, which schedules the next poll
            // only while something is still in progress.
            mainHandler.postDelayed(downloadedPoller!!, DOWNLOAD_POLL_INTERVAL_MS)
        }
    }

    /** One list row for a downloaded title or an in-progress download. */
    private fun downloadedTile(entry: DownloadedEntry): TileItem = TileItem(
        id = entry.id,
        label = downloadedLabel(entry),
        onActivate = {
            when (entry) {
                is DownloadedEntry.Finished -> startActivity(
                    Intent(this, BookDetailActivity::class.java)
                        .putExtra(BookDetailActivity.EXTRA_BOOK_ID, entry.id),
                )
                is DownloadedEntry.InProgress -> {
                    // Still downloading: not playable yet, so OK only reports
                    // how far the download got.
                    Announcer.get(this).announce(downloadedLabel(entry))
                }
            }
        },
    )

    /** Spoken/readable label for a downloaded-list row: title, author, duration or download state. */
    private fun downloadedLabel(entry: DownloadedEntry): String = when (entry) {
        is DownloadedEntry.Finished -> {
            val duration = entry.summary.totalDurationSeconds?.let { ", ${formatDuration(it)}" } ?: ""
            "${entry.title}, ${entry.author}$duration — скачана"
        }
        is DownloadedEntry.InProgress -> {
            // Integer division truncates: done 3 of total 8 gives 300 / 8 = 37. A total of 0 gives
            // 0 instead of dividing by zero.
            val percent = if (entry.total > 0) entry.done * 100 / entry.total else 0
            "${entry.title}, ${entry.author} — в процессе, $percent процентов"
        }
    }

    /**
     * In the Downloaded Books list, CONTEXT_MENU asks whether to delete the focused
     * download; the next ACTIVATE confirms and deletes it, Back cancels. Any other
     * action simply cancels the pending delete before it is handled as usual.
     */
    override fun handleGamepadAction(action: GamepadAction) {
        if (mode() == BookListMode.DOWNLOADED) {
            // Any other action, such as moving focus, disarms the prompt. Otherwise a later OK
            // would delete the title named earlier rather than act on the one now focused.
            if (pendingDelete != null && action !in setOf(
                    GamepadAction.ACTIVATE,
                    GamepadAction.BACK,
                    GamepadAction.CONTEXT_MENU,
                )
            ) {
                pendingDelete = null
            }
            when (action) {
                GamepadAction.CONTEXT_MENU -> {
                    // A second press re-arms the prompt for whatever is focused now, replacing the
                    // earlier choice.
                    askDeleteConfirmation()
                    return
                }
                GamepadAction.ACTIVATE -> {
                    // With nothing pending, ACTIVATE falls through to the normal tile activation
                    // below.
                    val confirmed = pendingDelete
                    if (confirmed != null) {
                        pendingDelete = null
                        performDelete(confirmed)
                        return
                    }
                }
                GamepadAction.BACK -> {
                    if (pendingDelete != null) {
                        pendingDelete = null
                        // Consume the Back press so it does not also leave the screen.
                        Announcer.get(this).announce("Отменено")
                        return
                    }
                }
                else -> {}
            }
        }
        super.handleGamepadAction(action)
    }

    /** Speaks the delete prompt for the key-focused downloaded title; arms [pendingDelete]. */
    private fun askDeleteConfirmation() {
        // With no focus, or a focused index beyond the entries, nothing is armed and no prompt is
        // spoken.
        val index = grid.currentFocusedIndex() ?: return
        val entry = downloadedEntries.getOrNull(index) ?: return
        pendingDelete = entry
        val action = if (entry is DownloadedEntry.InProgress) {
            "отменить скачивание и удалить"
        } else {
            "удалить скачанную книгу"
        }
        Announcer.get(this)
            .announce("$action «${entry.title}»? Крестик — да, кружок — отмена.")
    }

    /** Cancels an in-progress download or deletes a finished one, then rebuilds the list. */
    private fun performDelete(entry: DownloadedEntry) {
        if (entry is DownloadedEntry.InProgress) {
            DownloadManagerLocal.cancelDownload(entry.id)
            Announcer.get(this).announce("Отменяю скачивание «${entry.title}»")
        } else {
            DownloadManagerLocal.deleteDownload(this, entry.id)
            Announcer.get(this).announce("«${entry.title}» удалена")
        }
        // This uses the default announce = true, so the list is rebuilt and spoken even if the
        // count did not change.
        loadDownloaded()
    }

    private fun showItems(items: List<TileItem>) {
        grid.setItems(items)
        grid.focusFirstIfNone()
    }
}
