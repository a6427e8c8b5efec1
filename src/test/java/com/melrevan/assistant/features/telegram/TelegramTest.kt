package com.melrevan.assistant.features.telegram

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.ScriptLogWebViewShadow
import com.melrevan.assistant.core.service.GlobalHotkeyAccessibilityService
import java.time.Duration
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/**
 * Base of the Telegram tests. The web client is the host: each test answers the page's last
 * script with the JSON the page's code returns (the {ok, result} envelope for eval, the bare
 * object for evalSync). [TelegramSession] and the hotkey service are process-wide, so they start
 * fresh in every test.
 */
@Config(shadows = [ScriptLogWebViewShadow::class])
abstract class TelegramTest : AppTest() {

    @Before
    fun freshSession() {
        for ((name, value) in listOf("webView" to null, "started" to false, "pageReady" to false)) {
            TelegramSession::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        GlobalHotkeyAccessibilityService::class.java.getDeclaredField("instance")
            .apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun webView(): WebView =
        TelegramSession::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(null) as WebView

    /** The page has loaded, its scripts run: the WebView tells its client so. */
    fun pageLoaded() = webView().webViewClient.onPageFinished(webView(), webView().url)

    /** Every script the page was given, oldest first. */
    fun scripts(): List<String> = Shadow.extract<ScriptLogWebViewShadow>(webView()).scripts

    /** The page answers its last script with [raw], as evaluateJavascript hands it back. */
    fun answerRaw(raw: String) {
        Shadow.extract<ScriptLogWebViewShadow>(webView()).lastEvaluatedJavascriptCallback.onReceiveValue(raw)
        idle()
    }

    /** The page's code returns [json] as a string (JSON.stringify), for eval and evalSync alike. */
    fun answer(json: String) = answerRaw(JSONObject.quote(json))

    /** The last work sent through eval (not its polls). */
    fun lastWork(): String = scripts().last { "await (" in it }

    fun openChat(history: String): ChatActivity {
        val intent = Intent(app, ChatActivity::class.java).putExtra("peer_id", "101").putExtra("title", "Анна")
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        pageLoaded()
        idleFor(1000)
        answer(history)
        return activity
    }

    fun Activity.button(text: String): Button = findButton(window.decorView, text)!!

    private fun findButton(view: View, text: String): Button? = when (view) {
        is Button -> view.takeIf { it.text == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), text) }
        else -> null
    }
}
