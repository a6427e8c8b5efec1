// Stand-in for the audiobook catalogue server that AudiobooksApi calls at AUDIOBOOKS_BASE_URL
// (JVM property assistant.audiobooks.url): serves the books of a folder over HTTP on 127.0.0.1.
package com.melrevan.assistant.stubs.audiobooks

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Каталог аудиокниг из папки [booksDir]: каждая книга — подпапка `<id>/` с `book.json` (поля
 * книги так, как их отдаёт API; `tracks` — `[{index, title, filename}]`), её аудиофайлами и,
 * если есть, `cover.jpg`. Остальное (id, число и длительность треков по заголовку WAV,
 * stream_url, cover_url) вычисляется из папки при каждом запросе.
 */
class AudiobooksServer(private val booksDir: File, port: Int) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "audiobooks-stand-in").apply { isDaemon = true } }
        createContext("/api/v1/") { ex -> try { api(ex) } finally { ex.close() } }
        createContext("/media/") { ex -> try { media(ex) } finally { ex.close() } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun api(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/v1/").trimEnd('/')
        val books = booksDir.listFiles { f -> File(f, "book.json").isFile }.orEmpty().sortedBy { it.name }.map { detail(it) }
        val reply: Any? = when {
            path == "books" -> {
                val q = query(ex)
                JSONArray(books.filter { b ->
                    (q["genre"]?.let { it in strings(b.optJSONArray("genres")) } ?: true) &&
                        (q["author"]?.let { it == b.optString("author") } ?: true) &&
                        (q["series"]?.let { it == b.optString("series") } ?: true)
                }.map { summary(it) })
            }
            path == "genres" -> JSONArray(books.flatMap { strings(it.optJSONArray("genres")) }.distinct().sorted())
            path == "authors" || path == "series" -> {
                val field = if (path == "authors") "author" else "series"
                JSONArray(books.map { it.optString(field) }.filter { it.isNotBlank() }.distinct().sorted())
            }
            path.startsWith("books/") -> books.firstOrNull { it.getString("id") == path.removePrefix("books/") }
            else -> null
        }
        send(ex, reply?.toString()?.toByteArray(), "application/json")
    }

    private fun media(ex: HttpExchange) {
        val name = URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/media/"), "UTF-8")
        val file = File(booksDir, name).takeIf { ".." !in name && it.isFile }
        send(ex, file?.readBytes(), if (name.endsWith(".jpg")) "image/jpeg" else "audio/wav")
    }

    private fun send(ex: HttpExchange, body: ByteArray?, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { ex.responseBody.write(it) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    /** book.json с вычисленными id, cover_url и для каждого трека duration_seconds и stream_url. */
    private fun detail(dir: File): JSONObject = JSONObject(File(dir, "book.json").readText()).apply {
        put("id", dir.name)
        put("cover_url", if (File(dir, "cover.jpg").isFile) "/media/${dir.name}/cover.jpg" else JSONObject.NULL)
        val tracks = getJSONArray("tracks")
        for (i in 0 until tracks.length()) {
            val t = tracks.getJSONObject(i)
            val file = File(dir, t.getString("filename"))
            t.put("duration_seconds", wavSeconds(file) ?: JSONObject.NULL)
            t.put("stream_url", "/media/${dir.name}/${file.name}")
        }
    }

    private fun summary(d: JSONObject): JSONObject {
        val tracks = d.getJSONArray("tracks")
        val seconds = (0 until tracks.length()).mapNotNull { tracks.getJSONObject(it).opt("duration_seconds") as? Number }
        return JSONObject(d, arrayOf("id", "title", "author", "narrator", "series", "year", "genres")).apply {
            put("track_count", tracks.length())
            put("total_duration_seconds", if (seconds.isEmpty()) JSONObject.NULL else seconds.sumOf { it.toDouble() })
        }
    }

    /** Длительность PCM WAV с 44-байтным заголовком: размер данных / байт в секунду; иначе null. */
    private fun wavSeconds(file: File): Double? {
        val h = file.inputStream().use { it.readNBytes(44) }
        if (h.size < 44 || String(h, 0, 4) != "RIFF" || String(h, 36, 4) != "data") return null
        fun int(at: Int) = (0..3).sumOf { (h[at + it].toInt() and 0xFF) shl (8 * it) }
        return int(40).toDouble() / int(28)
    }
}
