/*
 * Robolectric tests for two screens that load an AI web page in a WebView: the photo assistant and
 * the spoken question. ScriptLogWebViewShadow keeps every script the page is given. loadPage
 * reports the page as finished, waits out the settle delay and picks the query script. answer then
 * plays the page's reply into the last evaluateJavascript callback. The tests cover a photo upload
 * and its cleanup, a dictated question, sharing the page HTML, and a timeout after repeated empty
 * polls.
 */
package com.melrevan.assistant.features.photoassist

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.ScriptLogWebViewShadow
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@Config(shadows = [ScriptLogWebViewShadow::class])
class PhotoAssistTest : AppTest() {

    @Before
    fun grant() {
        // Camera and microphone are granted before each test, so the screens start without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Depth-first search from the decor view; it returns the first view of the given type, or null
     * if there is none.
     */
    private fun <T : View> Activity.find(type: Class<T>, view: View = window.decorView): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(type, view.getChildAt(it)) }
        else -> null
    }

    /**
     * Moves the main looper's clock forward, running every delayed post that comes due within that
     * time.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Loads the AI page in the shown WebView and waits out the settle delay; gives the query script. */
    private fun Activity.loadPage(): Pair<WebView, String> {
        val web = find(WebView::class.java)!!
        val shadow = Shadow.extract<ScriptLogWebViewShadow>(web)
        // Robolectric never finishes loading a page, so the client's onPageFinished is called by
        // hand with the last loaded URL.
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
        advance(1500)
        // single throws if no recorded script, or more than one, has both markers. The query
        // script must therefore have been sent exactly once.
        return web to shadow.scripts.single { it.contains("window.__aiPhoto_") && it.contains("async function") }
    }

    /** Answers the last script as the page does: JSON.stringify'ed value, JSON-encoded again. */
    private fun WebView.answer(value: String?) {
        // A string the page JSON.stringify'd comes back JSON-quoted a second time, hence
        // JSONObject.quote. A null answer is passed as the literal "null". idle() then runs
        // whatever the screen posts in response.
        shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(value?.let { JSONObject.quote(it) } ?: "null")
        idle()
    }

    @Test
    fun activateTakesAPhotoSendsItAndSpeaksTheAnswerOrTheFailure() {
        val activity = Robolectric.buildActivity(PhotoAssistActivity::class.java).setup().get()

        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        val photo = activity.cacheDir.listFiles()!!.single { it.name.startsWith("photo_assist_") }
        val jpeg = photo.readBytes()
        // The leading three bytes must be those a JPEG file begins with. Masking with 0xFF turns
        // Kotlin's signed bytes into 0..255 for the comparison.
        assertEquals(listOf(0xFF, 0xD8, 0xFF), jpeg.take(3).map { it.toInt() and 0xFF })
        val (web, upload) = activity.loadPage()
        // The photo travels inside the script as base64 without line breaks, and the page decodes
        // it with atob.
        assertTrue(upload.contains("atob(\"${Base64.encodeToString(jpeg, Base64.NO_WRAP)}\")"))
        web.answer("""{"ok":true,"text":"Серая стена, больше ничего."}""")
        assertEquals("Серая стена, больше ничего.", spoken().last())
        // Once the answer is spoken, the photo is deleted from the cache.
        assertFalse(photo.exists())

        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        val second = activity.cacheDir.listFiles()!!.single { it.name.startsWith("photo_assist_") }
        // A reply with ok false is spoken with its error string as the reason.
        activity.loadPage().first.answer("""{"ok":false,"error":"no_file_input_found"}""")
        assertEquals(
            "Не удалось получить описание. Причина: no_file_input_found. Попробуйте ещё раз.",
            spoken().last(),
        )
        // The photo is deleted after a failure as well.
        assertFalse(second.exists())
    }

    @Test
    fun dictatedQuestionIsAskedAndTheAnswerSpoken() {
        // Registers an activity that handles ACTION_RECOGNIZE_SPEECH, so the screen can find a
        // recognizer.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.speech"; name = "Recognizer" } },
        )
        val activity = Robolectric.buildActivity(AskGoogleActivity::class.java).setup().get()

        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        // The recognizer request is read only after 300 ms have passed on the looper.
        advance(300)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        // The embedded quotes check escaping: the question must appear in the script exactly as
        // JSONObject.quote renders it.
        val question = "Сколько \"стоит\" билет?"
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(question)))
        idle()
        val (web, query) = activity.loadPage()
        assertTrue(query.contains("nativeSetter.call(box, ${JSONObject.quote(question)})"))
        // A question-only query carries no image, so there is no atob call.
        assertFalse(query.contains("atob("))
        web.answer("""{"ok":true,"text":"Билет стоит сто рублей."}""")
        // takeLast(2) checks the progress phrase and then the answer, in that order.
        assertEquals(listOf("Спрашиваю у Google...", "Билет стоит сто рублей."), spoken().takeLast(2))
    }

    @Test
    fun shareButtonWritesThePageHtmlAndSharesItThroughTheFileProvider() {
        val activity = Robolectric.buildActivity(PhotoAssistActivity::class.java).setup().get()
        activity.press(KeyEvent.KEYCODE_BUTTON_A)

        // After a photo, the share button asks the page for its HTML. The answer here is that raw
        // HTML as a string.
        activity.find(Button::class.java)!!.performClick()
        activity.find(WebView::class.java)!!.answer("<div>Ответ страницы</div>")
        val file = File(activity.cacheDir, "debug/google_ai_page.txt")
        assertEquals("<div>Ответ страницы</div>", file.readText())
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI uses the app's FileProvider authority with the debug path.
        assertEquals("content://com.melrevan.assistant.fileprovider/debug/google_ai_page.txt", uri.toString())
        // Reading the content URI back proves the provider serves the written file.
        assertEquals("<div>Ответ страницы</div>", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun aPageThatNeverAnswersIsSpokenAsATimeoutAndTheCameraComesBack() {
        val activity = Robolectric.buildActivity(PhotoAssistActivity::class.java).setup().get()
        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        val web = activity.loadPage().first

        // Seventy rounds, each an empty (null) poll answer followed by one second, so the screen's
        // give-up point must fall within these 70 seconds.
        repeat(70) {
            web.answer(null)
            advance(1000)
        }
        assertEquals("Не удалось получить описание. Причина: timeout. Попробуйте ещё раз.", spoken().last())
        // After the timeout, pressing A again must leave exactly one photo file in the cache.
        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(1, activity.cacheDir.listFiles()!!.count { it.name.startsWith("photo_assist_") })
    }
}
