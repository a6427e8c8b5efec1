/*
 * Checks the YouTube screens against a local YoutubeServer built once per JVM from silent WAV
 * files, whose URLs go into system properties the app reads. A SAPISID cookie in CookieManager is
 * the logged-in session, and it is cleared before every test. Feed and shorts screens get pages
 * through deliver, which calls their WebView's AndroidBridge interface the way the page script
 * would; search, channel and player screens fetch from the server on worker threads, so tests wait
 * with waitFor, which idles the main looper while moving its clock. Spoken phrases are the main
 * check of each outcome.
 */
package com.melrevan.assistant.features.youtube

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.home.HomeActivity
import com.melrevan.assistant.stubs.YoutubeServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

class YoutubeTest : AppTest() {

    companion object {
        /** One server per JVM: the app reads its address once. 21 kittens page past 20. */
        val server: YoutubeServer by lazy {
            // Folders under this directory become channels and file names become video titles, as
            // the tests' channelId("Кошки") and titles show.
            val dir = Files.createTempDirectory("youtube-videos").toFile()
            // Twenty-one 2-second videos: one more than a 20-item page, so the first page says
            // "есть ещё" and paging adds the 21st.
            for (i in 1..21) wav(File(dir, "Кошки/Котик $i.wav"), 2)
            // 30 seconds, so the 50% resume in y5 lands at 15 seconds.
            wav(File(dir, "Природа/Лес.wav"), 30)
            // Море exists as separate .video and .audio files, which y5 expects the player to play
            // merged.
            wav(File(dir, "Природа/Море.video.wav"), 4)
            wav(File(dir, "Природа/Море.audio.wav"), 4)
            // Setting the properties inside lazy ties publishing the URLs to the first access of
            // server.
            YoutubeServer(dir).also {
                System.setProperty("assistant.youtube.url", it.apiUrl)
                System.setProperty("assistant.youtube.watch.url", it.url)
            }
        }

        /** Silent 16-bit mono PCM WAV of [seconds] at 8 kHz. */
        fun wav(f: File, seconds: Int) {
            // Bytes of samples: 8000 per second times 2 bytes each, e.g. 2 seconds give 32000.
            val data = 8000 * 2 * seconds
            // A 44-byte header before the samples; WAV fields are little-endian.
            val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            // Chunk size 36 + data, a 16-byte fmt chunk, PCM (1), one channel, 8000 Hz, byte rate
            // 16000 = 8000 × 2, block align 2, 16 bits per sample, then the data chunk's size; the
            // samples stay zero, so the audio is silent.
            b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data)
            // Creates the channel folder before writing.
            f.parentFile!!.mkdirs()
            f.writeBytes(b.array())
        }
    }

    /**
     * The server assigns the ids; first fails if no video has the title.
     */
    private fun id(title: String) = server.videos().first { it.title == title }.id

    @Before
    fun loggedOut() {
        // Touching server runs the lazy setup before any screen reads the URL properties.
        server
        CookieManager.getInstance().removeAllCookies(null)
    }

    /**
     * The tests' logged-in state: a SAPISID cookie for youtube.com, which loggedOut removes again.
     */
    private fun logIn() = CookieManager.getInstance().setCookie("https://www.youtube.com", "SAPISID=abc")

    /** Idles the main looper, moving its clock, until [done]; the app works on threads meanwhile. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The 20-second limit, with the phrases spoken so far in the failure message.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what; said: ${spoken()}", System.currentTimeMillis() < end)
            Thread.sleep(5)
            // Moves the main clock 10 ms per round so delayed posts become due while workers
            // finish.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Prefix match, because many phrases continue past the part a test checks.
     */
    private fun said(text: String) = spoken().any { it.startsWith(text) }

    private inline fun <reified T : View> Activity.views(): List<T> = allViews(window.decorView).filterIsInstance<T>()

    /**
     * The view and all its descendants in depth-first order.
     */
    private fun allViews(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    /** What the page script would hand to AndroidBridge.deliver in the scraper's WebView. */
    private fun Activity.deliver(page: JSONObject) {
        // single fails unless the screen has exactly one WebView.
        val bridge = shadowOf(views<WebView>().single()).getJavascriptInterface("AndroidBridge")
        // Called through reflection because the bridge's class is known only at run time;
        // isAccessible lets a non-public class's method be invoked.
        bridge.javaClass.getMethod("deliver", String::class.java).apply { isAccessible = true }
            .invoke(bridge, page.toString())
        // Runs the main-thread work the delivery posted before the caller asserts.
        idle()
    }

    /**
     * The envelope the bridge receives: keys lists the data's top-level names, and each batch is
     * one continuation.
     */
    private fun page(href: String, data: JSONObject, vararg batches: JSONObject) = JSONObject()
        .put("hasData", true).put("title", "YouTube").put("href", href)
        .put("keys", JSONArray(data.keys().asSequence().toList())).put("data", data)
        .put("continuationBatches", JSONArray(batches.toList()))

    /**
     * A minimal feed item with id, title and a channel byline.
     */
    private fun videoRenderer(id: String, title: String) = JSONObject().put("richItemRenderer", JSONObject()
        .put("content", JSONObject().put("videoRenderer", JSONObject().put("videoId", id)
            .put("title", JSONObject().put("runs", JSONArray().put(JSONObject().put("text", title))))
            .put("longBylineText", JSONObject().put("runs", JSONArray().put(JSONObject().put("text", "Канал")))))))

    /**
     * The activity's private player; null before it is created.
     */
    private fun player(a: VideoPlayerActivity) =
        VideoPlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(a) as ExoPlayer?

    private fun player(id: String, extras: Intent.() -> Unit = {}) = Robolectric.buildActivity(
        VideoPlayerActivity::class.java,
        Intent(app, VideoPlayerActivity::class.java).putExtra("video_id", id).apply(extras),
    ).setup().get()

    @Test
    fun y1_loggedOutTileLeadsToLoginAndSessionCookieClosesIt() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.grid().activate("youtube")
        // With no cookie the hub starts the login screen at once.
        Robolectric.buildActivity(YoutubeHomeActivity::class.java, nextStarted()).setup()
        assertEquals(YoutubeLoginActivity::class.java.name, nextStarted()!!.component!!.className)

        val login = Robolectric.buildActivity(YoutubeLoginActivity::class.java).setup().get()
        // The login screen first asks for an account through startActivityForResult; the picked
        // name is sent back as its result.
        val picker = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"))
        // The chosen name reaches the sign-in URL encoded, @ becoming %40.
        assertTrue(shadowOf(login.views<WebView>().single()).lastLoadedUrl.endsWith("&Email=user%40example.com"))
        logIn()
        // Moving the clock a second lets the screen's delayed check see the cookie and speak.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(said("Вход выполнен"))
        // The screen finishes only after a further delay.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS)
        assertTrue(login.isFinishing)
    }

    @Test
    fun y2_feedPageAndContinuationGiveVideosAndChannelsOpenTheirVideos() {
        logIn()
        val hub = Robolectric.buildActivity(YoutubeHomeActivity::class.java).setup().get()
        hub.grid().activate("home")
        val feed = Robolectric.buildActivity(FeedActivity::class.java, nextStarted()).setup().get()
        // Two videos in contents plus one in a continuation batch give 3 videos and 1
        // continuation, matching the spoken summary.
        feed.deliver(page("https://m.youtube.com/",
            JSONObject().put("contents", JSONArray().put(videoRenderer("aaaaaaaaaaa", "Первое"))
                .put(videoRenderer("bbbbbbbbbbb", "Второе"))),
            JSONObject().put("items", JSONArray().put(videoRenderer("ccccccccccc", "Третье")))))
        assertEquals(listOf("aaaaaaaaaaa", "bbbbbbbbbbb", "ccccccccccc"), feed.grid().items().map { it.id })
        assertTrue(said("Главная: найдено видео 3, дозагрузок: 1"))

        hub.grid().activate("channels")
        val channels = Robolectric.buildActivity(FeedActivity::class.java, nextStarted()).setup().get()
        // The server's id, so the started channel screen could fetch that channel.
        val cats = server.channelId("Кошки")
        channels.deliver(page("https://m.youtube.com/feed/channels", JSONObject().put("items", JSONArray()
            .put(JSONObject().put("channelListItemRenderer", JSONObject().put("channelId", cats)
                .put("title", JSONObject().put("simpleText", "Кошки")))))))
        // Channel tiles are keyed by channel id.
        channels.grid().activate(cats)
        val open = nextStarted()!!
        assertEquals(ChannelVideosActivity::class.java.name, open.component!!.className)
        assertEquals(cats, open.getStringExtra(ChannelVideosActivity.EXTRA_CHANNEL_ID))
    }

    private fun dictate(search: SearchActivity, phrase: String) {
        // Y starts dictation; idling 300 ms lets the screen launch the recognizer.
        search.press(KeyEvent.KEYCODE_BUTTON_Y)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val asked = shadowOf(search).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        shadowOf(search).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(phrase)))
    }

    private fun searchScreen(): SearchActivity {
        // The granted microphone and a registered recognizer let the screen send the speech intent
        // instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "speech"; name = "Recognizer" } })
        return Robolectric.buildActivity(SearchActivity::class.java).setup().get()
    }

    @Test
    fun y3_dictatedSearchListsMatchesWithDurationsPagesAndSaysNoMatch() {
        val search = searchScreen()
        dictate(search, "котик")
        waitFor("results") { said("Найдено видео") }
        // 21 matches give a first page of 20 with more to load.
        assertTrue(said("Найдено видео: 20, есть ещё."))
        val grid = search.grid()
        // The label joins channel, title and the 2-second length as 0:02.
        assertEquals("Канал: Кошки Видео: Котик 1 Длина: 0:02", grid.items().first().label)

        // Down on index 19, the last tile of the page, loads the next page, giving 21 items.
        grid.focusItem(19)
        search.press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor("next page") { grid.items().size == 21 }
        grid.activate(id("Котик 1"))
        assertEquals(id("Котик 1"), nextStarted()!!.getStringExtra(VideoPlayerActivity.EXTRA_VIDEO_ID))

        // A second dictation on the same screen; an unmatched query says so.
        dictate(search, "жираф")
        waitFor("no match") { said("По запросу «жираф» ничего не найдено.") }
    }

    @Test
    fun y3_backWhileTheNextPageLoadsKeepsTheHint() {
        val search = searchScreen()
        dictate(search, "котик")
        waitFor("results") { said("Найдено видео") }
        search.grid().focusItem(19)
        // Down on the last tile starts the next page; B clears the results before it comes back.
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B))
        // About 2 seconds of rounds lets the page request return; the late page must not replace
        // the hint.
        repeat(400) { Thread.sleep(5); idle() }
        // The single "hint" item is what B left after clearing the results.
        assertEquals(listOf("hint"), search.grid().items().map { it.id })
    }

    @Test
    fun y3_deniedMicrophoneIsAskedOnceNotOnEveryResume() {
        // No permission is granted here, so setup requests RECORD_AUDIO.
        val screen = Robolectric.buildActivity(SearchActivity::class.java).setup()
        val asked = shadowOf(screen.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The permission dialog pauses and resumes the screen; the user denies.
        screen.pause().resume()
        // The same request object means resume asked nothing new.
        assertSame(asked, shadowOf(screen.get()).lastRequestedPermission)
    }

    @Test
    fun y4_channelUploadsComeThroughTheUploadsPlaylistPaged() {
        val channel = Robolectric.buildActivity(ChannelVideosActivity::class.java,
            Intent(app, ChannelVideosActivity::class.java).putExtra("channel_id", server.channelId("Кошки"))
                .putExtra("channel_title", "Кошки")).setup().get()
        waitFor("uploads") { said("Кошки. Видео:") }
        assertTrue(said("Кошки. Видео: 20, есть ещё."))
        val grid = channel.grid()
        // The channel screen labels items as "title, length".
        assertEquals("Котик 1, 0:02", grid.items().first().label)
        grid.focusItem(19)
        channel.press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor("next page") { grid.items().size == 21 }
    }

    @Test
    fun y4_unknownChannelSaysWhy() {
        // An id the server does not know, so the screen reports that the channel was not found.
        Robolectric.buildActivity(ChannelVideosActivity::class.java,
            Intent(app, ChannelVideosActivity::class.java).putExtra("channel_id", "UCnone")).setup()
        waitFor("failure") { said("Не удалось загрузить видео канала. Причина: канал не найден.") }
    }

    @Test
    fun y5_videoResolvesPlaysFromResumePercentAndObeysControls() {
        // 50% of the 30-second Лес is 15 seconds.
        val activity = player(id("Лес")) { putExtra("resume_percent", 50.0) }
        // Under Robolectric the audio sink takes the silent track at once, so the position races
        // on as soon as the clock moves. The main looper runs one task at a time, the clock moved
        // only when nothing is due, so the position is read right after the app's ready handler
        // has sought.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        while (!said("Воспроизведение")) {
            assertTrue("timed out waiting for playback", System.currentTimeMillis() < end)
            if (looper.isIdle) ShadowSystemClock.advanceBy(Duration.ofMillis(1)) else looper.runOneTask()
        }
        val p = player(activity)!!
        // Expected 15000 ms, within 500 ms.
        assertEquals(15_000.0, p.currentPosition.toDouble(), 500.0)
        waitFor("ready after the seek") { p.playbackState == Player.STATE_READY }

        // A toggles between pause and playback, each spoken.
        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(!p.playWhenReady && spoken().last() == "Пауза")
        val at = p.currentPosition
        activity.press(KeyEvent.KEYCODE_BUTTON_R1)
        // R1 seeks 10 seconds forward but not past the end, e.g. from 15 s to 25 s of 30 s; R2
        // then seeks 10 seconds back.
        val forward = (at + 10_000).coerceAtMost(p.duration)
        assertEquals(forward.toDouble(), p.currentPosition.toDouble(), 500.0)
        activity.press(KeyEvent.KEYCODE_BUTTON_R2)
        assertEquals(forward - 10_000.0, p.currentPosition.toDouble(), 500.0)
        assertEquals(listOf("Вперёд", "Назад"), spoken().takeLast(2))
        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(p.playWhenReady && spoken().last() == "Воспроизведение")
    }

    @Test
    fun y5_separateVideoAndAudioPlayMerged() {
        // Море resolves to a separate video and audio stream, which the screen marks "[видео+звук
        // раздельно]".
        val activity = player(id("Море"))
        waitFor("playback") { said("Воспроизведение") }
        assertTrue(activity.views<TextView>().any { it.text == "[видео+звук раздельно] Море" })
    }

    @Test
    fun y5_unavailableVideoSaysWhy() {
        player("unknownvid0")
        // The failure names the step and the server's reason.
        waitFor("failure") { said("Не удалось получить видео. Шаг: fetching-page. Причина: Video unavailable.") }
    }

    @Test
    fun y6_shortFromPageHrefPlaysAndUpLoadsTheNext() {
        // No video_id: in shorts mode the id comes from each page's href.
        val shorts = Robolectric.buildActivity(VideoPlayerActivity::class.java,
            Intent(app, VideoPlayerActivity::class.java).putExtra("shorts_mode", true)).setup().get()
        for (title in listOf("Лес", "Котик 3")) {
            // The id is the last path part of a /shorts/ href, and the title is given as "name -
            // YouTube".
            shorts.deliver(page("https://m.youtube.com/shorts/${id(title)}", JSONObject()).put("title", "$title - YouTube"))
            // READY or later, so a short that already ended also counts; 0 stands in while no
            // player exists.
            waitFor(title) { (player(shorts)?.playbackState ?: 0) >= Player.STATE_READY }
            assertTrue(shorts.views<TextView>().any { it.text == "[видео (единый поток)] $title" })
            // The page's WebView must not squeeze the video out of the player's column.
            assertTrue(shorts.views<TextureView>().single().height > 0)
            // Up asks for the next short; the loop then delivers that page.
            shorts.press(KeyEvent.KEYCODE_DPAD_UP)
        }
    }
}
