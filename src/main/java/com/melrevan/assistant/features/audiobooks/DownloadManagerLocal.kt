/*
 * Downloads an audiobook's tracks and optional cover on a background thread into a per-book folder
 * under internal storage, and writes metadata.json last. Because of that order, the file's
 * presence is what marks a book as downloaded. Progress, cancellation and errors live only in the
 * in-memory activeDownloads map, which the UI polls. Readers rebuild BookDetail and BookSummary
 * from the JSON and merge finished books with running downloads in one year-then-title order.
 */
package com.melrevan.assistant.features.audiobooks

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Books with a year sort before those without, because false sorts before true. They then go by
 * ascending year and case-insensitive title. For example, (2001 "b"), (1999 "Z"), (null "a") sorts
 * as 1999 "Z", 2001 "b", null "a".
 */
internal val byYearThenTitle = compareBy<DownloadedEntry>(
    { it.year == null },
    { it.year ?: 0 },
    { it.title.lowercase() },
)

/**
 * Downloads audiobooks into the app's internal storage and reads back
 * their local metadata.
 */
object DownloadManagerLocal {

    // Keyed by book id. Finished, failed and cancelled entries stay here until
    // clearFinishedDownload removes them, so their final state and errorMessage can still be read.
    private val activeDownloads = ConcurrentHashMap<String, ActiveDownload>()

    private fun rootDir(context: Context): File {
        // mkdirs runs on every call, so listing and creating children work even on first use.
        val dir = File(context.filesDir, "audiobooks")
        dir.mkdirs()
        return dir
    }

    private fun bookDir(context: Context, bookId: String): File = childOf(rootDir(context), bookId)

    private fun childOf(base: File, name: String): File {
        val child = File(base, name)
        // Throws IllegalArgumentException unless the name resolves to a direct child of base. For
        // example, "../x" and "a/b" are both rejected, which keeps book ids and track names inside
        // their folder.
        require(child.canonicalFile.parentFile == base.canonicalFile) { "Invalid file name: $name" }
        return child
    }

    private fun metadataFile(context: Context, bookId: String): File = File(bookDir(context, bookId), "metadata.json")

    private fun tracksDir(context: Context, bookId: String): File {
        // mkdirs also creates the book folder, so even a lookup for a book that was never
        // downloaded leaves empty folders behind.
        val d = File(bookDir(context, bookId), "tracks")
        d.mkdirs()
        return d
    }

    private fun localCoverFile(context: Context, bookId: String): File = File(bookDir(context, bookId), "cover.jpg")
    
    // This is true only after writeMetadata has run, which is the last step of a download.
    fun isDownloaded(context: Context, bookId: String): Boolean = metadataFile(context, bookId).exists()

    fun localTrackFile(context: Context, bookId: String, trackIndex: Int): File? {
        // Matches on the name without its extension, so index 3 finds "3.m4a" or "3.mp3". Returns
        // null when no such file exists.
        return tracksDir(context, bookId).listFiles()?.firstOrNull { it.nameWithoutExtension == trackIndex.toString() }
    }

    fun activeDownload(bookId: String): ActiveDownload? = activeDownloads[bookId]

    // Completed downloads are excluded here because they already appear through listDownloaded
    // once their metadata exists.
    fun allRunningDownloads(): List<ActiveDownload> = activeDownloads.values.filter { it.state == DownloadState.RUNNING }
    
    /** Combines finished local downloads with the running ones. */
    fun listDownloadedEntries(context: Context): List<DownloadedEntry> {
        val finished = listDownloaded(context).map { DownloadedEntry.Finished(it) }
        val running = allRunningDownloads().map { dl ->
            DownloadedEntry.InProgress(
                id = dl.detail.id,
                title = dl.detail.title,
                author = dl.detail.author,
                year = dl.detail.year,
                done = dl.done,
                total = dl.total,
            )
        }
        return (finished + running).sortedWith(byYearThenTitle)
    }
    
    fun clearFinishedDownload(bookId: String) {
        val dl = activeDownloads[bookId] ?: return
        // A running entry is never removed, so the worker thread keeps the task it is updating.
        if (dl.state != DownloadState.RUNNING) {
            activeDownloads.remove(bookId)
        }
    }

    fun cancelDownload(bookId: String) {
        // Only sets a flag. The loop checks it before each track, so the track already in progress
        // still finishes. Nothing happens for an unknown id.
        activeDownloads[bookId]?.cancelled = true
    }

    fun startDownload(context: Context, detail: BookDetail) {
        val existing = activeDownloads[detail.id]
        // Only a RUNNING entry blocks a restart. Completed, failed or cancelled entries are
        // replaced by a fresh task.
        if (existing?.state == DownloadState.RUNNING) return

        // The application context lets the thread run without holding on to the caller's context.
        val appContext = context.applicationContext
        val task = ActiveDownload(detail)
        activeDownloads[detail.id] = task

        thread {
            try {
                val dir = tracksDir(appContext, detail.id)
                for ((index, track) in detail.tracks.withIndex()) {
                    if (task.cancelled) break
                    
                    // For example, "ch01.m4a" gives "m4a", and a filename with no dot falls back
                    // to "mp3".
                    val ext = track.filename.substringAfterLast('.', "mp3")
                    val dest = childOf(dir, "$index.$ext")
                    val conn = (URL(track.streamUrl).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15_000
                        readTimeout = 30_000
                    }
                    try {
                        conn.inputStream.use { input ->
                            FileOutputStream(dest).use { out ->
                                input.copyTo(out)
                            }
                        }
                    } finally {
                        conn.disconnect()
                    }
                    // done counts finished tracks, so it is 1 after index 0 and equals total after
                    // the last track.
                    task.done = index + 1
                }
                if (task.cancelled) {
                    task.state = DownloadState.CANCELLED
                    // Deletes the whole book folder, including files from this attempt and any
                    // metadata.json already there.
                    bookDir(appContext, detail.id).deleteRecursively()
                    return@thread
                }
                
                detail.coverUrl?.let { url ->
                    // The cover is optional; a failed cover download does not fail the book
                    try {
                        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 10_000
                            readTimeout = 15_000
                        }
                        try {
                            conn.inputStream.use { input ->
                                FileOutputStream(localCoverFile(appContext, detail.id)).use { out ->
                                    input.copyTo(out)
                                }
                            }
                        } finally {
                            conn.disconnect()
                        }
                    } catch (_: Exception) {
                    }
                }
                
                // Written only after all tracks and the cover have been handled, so a failure or
                // cancellation earlier leaves no metadata.
                writeMetadata(appContext, detail)
                task.state = DownloadState.COMPLETED
            } catch (e: Exception) {
                task.state = DownloadState.FAILED
                // Any exception, including childOf's rejection, ends up here. A blank message
                // falls back to the class name, such as "SocketTimeoutException".
                task.errorMessage = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
            }
        }
    }

    fun deleteDownload(context: Context, bookId: String) {
        // Only removes files. Any entry in activeDownloads is left untouched.
        bookDir(context, bookId).deleteRecursively()
    }
    
    /** Rebuilds [BookDetail] from the local metadata.json. */
    fun readLocalDetail(context: Context, bookId: String): BookDetail? {
        val f = metadataFile(context, bookId)
        // Without metadata.json the book counts as not downloaded, so this returns null.
        if (!f.exists()) return null
        val json = JSONObject(f.readText())
        val tracksArr = json.getJSONArray("tracks")
        // Each track's filename is rebuilt as index plus the stored ext, for example 2 and "ogg"
        // give "2.ogg". streamUrl is left empty.
        val tracks = (0 until tracksArr.length()).map { i ->
            val t = tracksArr.getJSONObject(i)
            val idx = t.getInt("index")
            Track(
                index = idx,
                filename = "$idx.${t.optString("ext", "mp3")}",
                title = t.getString("title"),
                durationSeconds = if (t.isNull("duration_seconds")) null else t.getDouble("duration_seconds"),
                streamUrl = "",
                chapters = t.optJSONArray("chapters").parseTrackChapters(),
            )
        }
        // Metadata without a genres key yields an empty list.
        val genresArr = json.optJSONArray("genres") ?: JSONArray()
        val genres = (0 until genresArr.length()).map { genresArr.getString(it) }
        return BookDetail(
            id = json.getString("id"),
            title = json.getString("title"),
            authorFirstName = json.optString("author_first_name", ""),
            authorLastName = json.optString("author_last_name", ""),
            author = json.optString("author", ""),
            narrator = json.optString("narrator", ""),
            series = json.optString("series", ""),
            translator = json.optString("translator", ""),
            year = if (json.isNull("year")) null else json.optInt("year"),
            genres = genres,
            description = json.optString("description", ""),
            coverUrl = localCoverFile(context, json.getString("id")).takeIf { it.exists() }?.toURI()?.toString(),
            tracks = tracks,
        )
    }

    fun listDownloaded(context: Context): List<BookSummary> {
        // Folders whose metadata is missing are skipped through the null from readLocalDetail.
        // Metadata that fails to parse throws out of this call instead.
        return rootDir(context).listFiles()?.filter { it.isDirectory }?.mapNotNull { dir ->
            readLocalDetail(context, dir.name)
        }?.map { d ->
            BookSummary(
                id = d.id,
                title = d.title,
                author = d.author,
                narrator = d.narrator,
                series = d.series,
                year = d.year,
                genres = d.genres,
                trackCount = d.tracks.size,
                totalDurationSeconds = d.totalDurationSecondsOrNull(),
            )
        }?.sortedWith(compareBy({ it.year == null }, { it.year ?: 0 }, { it.title.lowercase() })) ?: emptyList()
    }

    // Writes the same keys that readLocalDetail reads. Nulls are stored as JSONObject.NULL so that
    // the isNull checks turn them back into null.
    private fun writeMetadata(context: Context, detail: BookDetail) {
        val tracksArr = JSONArray()
        detail.tracks.forEach { t ->
            val chaptersArr = JSONArray()
            t.chapters.forEach { c ->
                chaptersArr.put(JSONObject().apply {
                    put("title", c.title)
                    put("start_seconds", c.startSeconds)
                    put("end_seconds", c.endSeconds ?: JSONObject.NULL)
                })
            }
            tracksArr.put(JSONObject().apply {
                put("index", t.index)
                put("title", t.title)
                put("duration_seconds", t.durationSeconds ?: JSONObject.NULL)
                // Only the extension is stored, because readLocalDetail rebuilds the filename from
                // the index.
                put("ext", t.filename.substringAfterLast('.', "mp3"))
                put("chapters", chaptersArr)
            })
        }
        val genresArr = JSONArray().apply {
            detail.genres.forEach { put(it) }
        }
        val json = JSONObject().apply {
            put("id", detail.id)
            put("title", detail.title)
            put("author_first_name", detail.authorFirstName)
            put("author_last_name", detail.authorLastName)
            put("author", detail.author)
            put("narrator", detail.narrator)
            put("series", detail.series)
            put("translator", detail.translator)
            put("year", detail.year ?: JSONObject.NULL)
            put("genres", genresArr)
            put("description", detail.description)
            put("tracks", tracksArr)
        }
        // Overwrites any earlier metadata.json for this book.
        metadataFile(context, detail.id).writeText(json.toString())
    }
}
