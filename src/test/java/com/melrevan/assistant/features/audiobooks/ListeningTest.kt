/*
 * Tests playback and download of the two-track book "captain" against the local catalogue. playing
 * builds the player activity the app started, then steps the main looper and the paused clock
 * until the chapter title is spoken and the private ExoPlayer, read by reflection, reports ready.
 * The tests cover a forward seek and resuming from the saved position, the speed trigger, a player
 * destroyed before its book loads, and a download that plays with the server stopped and is then
 * deleted. Each player is paused, stopped and destroyed before the next one is built.
 */
package com.melrevan.assistant.features.audiobooks

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.melrevan.assistant.AppTest
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

/** A3 (listening) and A4 (downloads) of the two-track book "captain". */
class ListeningTest : AppTest() {

    /**
     * Restarts the server if an earlier test left it stopped.
     */
    @Before
    fun server() = TestCatalogue.start()

    /**
     * Opens the card for "captain" and waits until its load puts "listen" first; the controller is
     * returned so a test can pause and resume the card.
     */
    private fun card(): ActivityController<BookDetailActivity> = Robolectric.buildActivity(
        BookDetailActivity::class.java,
        Intent(app, BookDetailActivity::class.java).putExtra("book_id", "captain"),
    ).setup().apply { waitFor { get().grid().items().first().id == "listen" } }

    /**
     * Reads the private field "player"; the cast throws while the field is null, so it is used
     * only after playing has seen the player ready.
     */
    private val PlayerActivity.exo: ExoPlayer
        get() = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(this) as ExoPlayer

    /** Starts the player the app has just asked for and waits until it is ready and has said [title]. */
    private fun playing(title: String): ActivityController<PlayerActivity> {
        // Counts earlier utterances of the title, so one spoken by a previous player does not end
        // the wait.
        val said = spoken().count { it == title }
        // Built from the intent the app just started, so it carries the book and track chosen on
        // the card.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, nextStarted()!!).setup()
        // Under Robolectric the audio sink takes the track at once, so the player races on, and may
        // buffer again, as soon as the clock moves. The main looper runs one task at a time, the
        // clock moved only when nothing is due, so the player is read right after its ready handler.
        val looper = shadowOf(Looper.getMainLooper())
        // The 15 s limit is wall-clock time, not the paused Robolectric clock.
        val end = System.currentTimeMillis() + 15_000
        while (spoken().count { it == title } <= said) {
            check(System.currentTimeMillis() < end) { "timed out; said: ${spoken()}" }
            // Runs due tasks one at a time and moves the clock by 1 ms only when none is due, so
            // no player event is skipped.
            if (looper.isIdle) ShadowSystemClock.advanceBy(Duration.ofMillis(1)) else looper.runOneTask()
        }
        // The title can be spoken before the player is ready, so this waits on to STATE_READY.
        waitFor { player.get().exo.playbackState == Player.STATE_READY }
        return player
    }

    @Test
    fun listenPlaysTrackOneSeeksSavesResumesAndAChapterTilePlaysTrackTwo() {
        val card = card()
        card.get().grid().activate("listen")
        val first = playing("Глава первая")
        // R1 is expected to move playback to exactly 15,000 ms.
        first.get().press(KeyEvent.KEYCODE_BUTTON_R1)
        assertEquals(15_000L, first.get().exo.currentPosition)
        first.get().press(KeyEvent.KEYCODE_BUTTON_B)
        assertTrue(first.get().isFinishing)
        // Destroyed before the card is resumed; the card then offers to continue.
        first.pause().stop().destroy()

        // Pausing and resuming the card makes it speak its continue option, which the wait below
        // looks for.
        card.pause().resume()
        waitFor { "Продолжить" in spoken() }
        card.get().grid().activate("listen")
        val resumed = playing("Глава первая")
        // Playback may run on for up to a second past the 15 s position while the new player gets
        // ready.
        assertTrue(resumed.get().exo.currentPosition in 15_000L..16_000L)
        resumed.pause().stop().destroy()

        card.get().grid().activate("chapters")
        val chapters = launch(ChapterListActivity::class.java)
        // Waits for both chapter tiles; index 1 is the second track.
        waitFor { chapters.grid().items().size == 2 }
        chapters.grid().items()[1].onActivate()
        val second = playing("Глава вторая")
        // The second chapter plays the server's file 02.wav.
        assertTrue(second.get().exo.currentMediaItem!!.localConfiguration!!.uri.path!!.endsWith("/02.wav"))
        second.pause().stop().destroy()
    }

    @Test
    fun aTriggerReleasedWhilePausedBringsThePlayerBackToNormalSpeed() {
        card().get().grid().activate("listen")
        val player = playing("Глава первая")
        val activity = player.get()
        // stick(1f, 0f) is expected to set 1.5× speed.
        activity.dispatchGenericMotionEvent(stick(1f, 0f))
        assertEquals(1.5f, activity.exo.playbackParameters.speed)
        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        // Released while paused: the spoken order shows normal speed announced before playback
        // resumes, and the speed reads 1.0 afterwards.
        activity.dispatchGenericMotionEvent(stick(0f, 0f))
        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(1.0f, activity.exo.playbackParameters.speed)
        assertEquals(
            listOf("Ускорение, полтора раза", "Пауза", "Обычная скорость", "Воспроизведение"),
            spoken().takeLast(4),
        )
        player.pause().stop().destroy()
    }

    @Test
    fun aPlayerLeftWhileTheBookIsStillLoadingStartsNoPlaybackLater() {
        // Only create() is called, so the book starts loading but the activity is never started or
        // resumed.
        val player = Robolectric.buildActivity(
            PlayerActivity::class.java,
            Intent(app, PlayerActivity::class.java).putExtra("book_id", "captain"),
        ).create()
        // Destroyed while the book fetch is still running.
        player.destroy()
        // 200 rounds of 10 ms looper time and 10 ms sleep give the background load time to finish
        // and post its result.
        repeat(200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        // Only the loading announcement is spoken, no chapter title.
        assertEquals(listOf("Загружаю книгу"), spoken())
        // Read without exo because the field must still be null.
        assertEquals(null, PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player.get()))
    }

    @Test
    fun downloadsTheBookWhichPlaysOfflineAndIsDeletedFromTheDownloadedList() {
        val card = card()
        card.get().grid().activate("download")
        // Polls the download manager until the book's download reports COMPLETED.
        waitFor { DownloadManagerLocal.activeDownload("captain")?.state == DownloadState.COMPLETED }
        // Three more seconds of looper time let the completion be announced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue("Книга скачана" in spoken())
        val dir = File(app.filesDir, "audiobooks/captain")
        // The saved book holds a cover, a metadata file and a tracks folder; the tracks are stored
        // as 0.wav and 1.wav although the server's files are 01.wav and 02.wav.
        assertEquals(listOf("cover.jpg", "metadata.json", "tracks"), dir.list()!!.sorted())
        assertEquals(listOf("0.wav", "1.wav"), File(dir, "tracks").list()!!.sorted())

        // With the server stopped, the downloaded list, the card and the player must all work from
        // local files.
        TestCatalogue.stop()
        try {
            val list = Robolectric.buildActivity(
                BookListActivity::class.java,
                Intent(app, BookListActivity::class.java).putExtra("mode", "DOWNLOADED"),
            ).setup().get()
            // The downloaded label has no year and ends with the downloaded marker.
            assertEquals(listOf("Капитанская дочка, Александр Пушкин, 2 мин — скачана"), list.grid().items().map { it.label })

            list.grid().activate("captain")
            launch(BookDetailActivity::class.java).grid().activate("listen")
            val player = playing("Глава первая")
            // Playback uses the local file tracks/0.wav.
            assertEquals(File(dir, "tracks/0.wav").path, player.get().exo.currentMediaItem!!.localConfiguration!!.uri.path)
            player.pause().stop().destroy()

            // X then A on the list is expected to delete the focused book, removing its folder and
            // speaking the deletion.
            list.press(KeyEvent.KEYCODE_BUTTON_X)
            list.press(KeyEvent.KEYCODE_BUTTON_A)
            assertFalse(dir.exists())
            assertTrue("«Капитанская дочка» удалена" in spoken())
            // The list then holds a single empty-list tile.
            assertEquals("Скачанных книг нет.", list.grid().items().single().label)
        } finally {
            TestCatalogue.start()
        }
    }
}
