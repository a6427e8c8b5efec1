package com.melrevan.assistant.features.audiobooks

import android.app.Activity
import android.os.Looper
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.stubs.audiobooks.AudiobooksServer
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * One catalogue stand-in for all audiobook tests in the JVM. The app reads
 * `assistant.audiobooks.url` once, so the port is chosen once, named by that property, and the
 * server always comes back on it after a test has stopped it.
 *
 * Books: "captain" and "onegin" by one author, "captain" and "master" in one genre, "onegin" and
 * "master" each in a series of its own; "captain" has two tracks numbered from 1. Tracks are
 * silent 8 kHz 16-bit PCM WAV files.
 */
object TestCatalogue {
    private const val PROPERTY = "assistant.audiobooks.url"

    private val port: Int = System.getProperty(PROPERTY)?.substringAfterLast(':')?.toInt()
        ?: ServerSocket(0).use { it.localPort }.also { System.setProperty(PROPERTY, "http://127.0.0.1:$it") }

    private val books: File = Files.createTempDirectory("audiobooks").toFile().apply {
        book("captain", """{"title":"Капитанская дочка","author":"Александр Пушкин","year":1836,
            "genres":["Классика","Роман"],"description":"Повесть о Петре Гринёве.","tracks":[
            {"index":1,"title":"Глава первая","filename":"01.wav"},{"index":2,"title":"Глава вторая","filename":"02.wav"}]}""",
            "01.wav" to 75, "02.wav" to 60)
        book("onegin", """{"title":"Евгений Онегин","author":"Александр Пушкин","year":1833,"genres":["Поэзия"],
            "series":"Романы в стихах","tracks":[{"index":1,"title":"Онегин","filename":"1.wav"}]}""", "1.wav" to 30)
        book("master", """{"title":"Мастер и Маргарита","author":"Михаил Булгаков","year":1967,"genres":["Классика"],
            "series":"Московские романы",
            "tracks":[{"index":1,"title":"Мастер","filename":"1.wav"}]}""", "1.wav" to 30)
    }

    private var server: AudiobooksServer? = null

    fun start() {
        if (server == null) server = AudiobooksServer(books, port).apply { start() }
    }

    fun stop() {
        server?.stop()
        server = null
    }

    private fun File.book(id: String, json: String, vararg tracks: Pair<String, Int>) {
        val dir = File(this, id).apply { mkdirs() }
        File(dir, "book.json").writeText(json)
        File(dir, "cover.jpg").writeBytes(byteArrayOf(-1, -40, -1, -39))
        for ((name, seconds) in tracks) {
            val data = 8000 * 2 * seconds
            File(dir, name).writeBytes(ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data).array())
        }
    }
}

/**
 * Runs the main looper in 10 ms steps of the paused clock until [done] holds: background fetches
 * post their results there, and ExoPlayer's playback thread waits on that clock.
 */
fun AppTest.waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out; said: ${spoken()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Builds and shows the activity that the app has just started, checking it is [type]. */
fun <T : Activity> AppTest.launch(type: Class<T>): T {
    val intent = nextStarted()!!
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}
