/*
 * Robolectric tests for one Telegram chat screen, built on TelegramTest's helpers. openChat opens
 * the chat and answers the history request, which fills the grid. Each later step checks the
 * script sent to the page with lastWork and then answers it. The tests cover history labels, voice
 * playback and its ticker, dictated and recorded sends, bot buttons, calls through the
 * accessibility hotkey service, and a microphone request made once per visit. Delays the screen
 * posts run only when the test advances the main looper with idleFor.
 */
package com.melrevan.assistant.features.telegram

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.speech.RecognizerIntent
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.melrevan.assistant.core.service.GlobalHotkeyAccessibilityService
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

class ChatActivityTest : TelegramTest() {

    /**
     * The success envelope, reused to answer every send in these tests.
     */
    private val sent = """{"ok":true,"result":{"success":true}}"""

    /** Robolectric's active network claims no internet; a device's Wi-Fi does. */
    private fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the INTERNET capability. Both call tests do this before opening
        // the chat.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    @Test
    fun historyIsSpokenAndAVoiceMessagePlaysWithItsControls() {
        // History arrives newest first, and the grid lists it oldest first. The 75-second voice
        // note is shown as 1 min 15 s, and the missed-call reason gets its own phrase.
        val chat = openChat("""{"ok":true,"result":{"readMaxId":12,"messages":[
            {"id":12,"sender":"Анна","text":"Привет"},
            {"id":11,"sender":"Анна","isVoice":true,"voiceDuration":75},
            {"id":10,"sender":"Я","isCall":true,"callReason":"phoneCallDiscardReasonMissed"}]}}""")
        assertEquals(
            listOf("Я: пропущенный звонок", "Анна: голосовое сообщение, 1 мин 15 сек", "Анна: Привет"),
            chat.grid().items().map { it.label })
        // On opening, the screen speaks the sender with the message count, here 3.
        assertTrue("Анна: сообщений 3" in spoken())

        // Tile ids are message ids. Activating the voice note sends a script that fetches message
        // 11 and plays it through __tgAudio.
        chat.grid().activate("11")
        assertTrue(lastWork().contains("getMessageByPeer(peerId, 11)") && lastWork().contains("__tgAudio.play()"))
        answer(sent)
        val controls = chat.button("Стоп").parent as View
        assertEquals(View.VISIBLE, controls.visibility)
        // The ticker asks the page for the audio element's state (evalSync: the bare object).
        idle()
        // The ticker's poll is answered with the bare audio state. 12.4 s is shown as whole
        // seconds against the full length.
        answer("""{"currentTime":12.4,"duration":75,"ended":false}""")
        assertEquals("Играет 12 сек / 1 мин 15 сек", chat.statusView.text.toString())
        // The next tick, 500 ms later, reports the audio ended. The controls hide and the status
        // text is cleared.
        idleFor(500)
        answer("""{"currentTime":75,"duration":75,"ended":true}""")
        assertEquals(View.GONE, controls.visibility)
        assertEquals("", chat.statusView.text.toString())
    }

    @Test
    fun dictatedTextIsSentAfterConfirmation() {
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "speech"; name = "speech.Recognizer" } })
        val chat = openChat("""{"ok":true,"result":{"readMaxId":1,"messages":[{"id":1,"sender":"Анна","text":"Как дела?"}]}}""")
        // Button Y starts dictation; the recognizer request is read after 300 ms.
        chat.press(KeyEvent.KEYCODE_BUTTON_Y)
        idleFor(300)
        val recognizer = shadowOf(chat).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.action)
        shadowOf(chat).receiveResult(recognizer.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Всё хорошо")))
        idle()
        chat.press(KeyEvent.KEYCODE_BUTTON_A)
        // The peer id is embedded as a quoted string wrapped in Number(), and the dictated text is
        // JSON-quoted.
        assertTrue(lastWork().contains("sendText({ peerId: Number(\"101\"), text: \"Всё хорошо\" })"))
        answer(sent)
        assertTrue("Сообщение отправлено" in spoken())
    }

    @Test
    fun heldXRecordsAVoiceMessageAndSendsIt() {
        val chat = openChat("""{"ok":true,"result":{"readMaxId":1,"messages":[{"id":1,"sender":"Анна","text":"Жду"}]}}""")
        // Only ACTION_DOWN is sent here, so X counts as held until the ACTION_UP below.
        chat.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X))
        // The engine reports "Запись голосового" spoken; the beep plays, then recording starts.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).utteranceProgressListener.onDone("announcer_utterance")
        idleFor(300)
        // Robolectric's MediaRecorder writes nothing: the test puts the OGG in its place.
        val file = ChatActivity::class.java.getDeclaredField("recordingFile")
            .apply { isAccessible = true }.get(chat) as File
        // 4000 bytes cycling through 0..250, used only to compare against the base64 in the upload
        // script.
        val ogg = ByteArray(4000) { (it % 251).toByte() }
        file.writeBytes(ogg)
        // X is held for 2000 ms, which the upload script later reports as duration 2.
        idleFor(2000)
        chat.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X))
        idle()
        // On release, the grid offers preview, send and cancel, in that order.
        assertEquals(listOf("voice_preview", "voice_send", "voice_cancel"), chat.grid().items().map { it.id })

        chat.press(KeyEvent.KEYCODE_BUTTON_A)
        // SendPendingVoiceTask reads the file on its own thread, then posts the upload.
        val until = System.currentTimeMillis() + 10_000
        while (scripts().none { "atob(" in it } && System.currentTimeMillis() < until) {
            Thread.sleep(20); idle()
        }
        assertTrue(lastWork().contains(JSONObject.quote(Base64.encodeToString(ogg, Base64.NO_WRAP))))
        assertTrue(lastWork().contains("duration: 2"))
        // The recording file is gone once its upload has been sent to the page.
        assertFalse(file.exists())
        answer(sent)
        assertTrue("Голосовое сообщение отправлено" in spoken())
    }

    @Test
    fun botButtonsOfTheNewestMessageClickOpenOrSend() {
        val chat = openChat("""{"ok":true,"result":{"readMaxId":20,"messages":[
            {"id":20,"sender":"Погода","text":"Выберите","buttons":[{"text":"Обновить","kind":"callback"},
             {"text":"Сайт","kind":"url","value":"https://example.org/w"},{"text":"Помощь","kind":"text","value":"Помощь"}]},
            {"id":19,"sender":"Погода","text":"Старое","buttons":[{"text":"Старая","kind":"callback"}]}]}}""")
        // Only the newest message (id 20) gets button tiles, placed right after it. The older
        // message's button is not listed.
        assertEquals(listOf("Погода: Старое", "Погода: Выберите", "[Кнопка] Обновить", "[Кнопка] Сайт", "[Кнопка] Помощь"),
            chat.grid().items().map { it.label })

        // Button tile ids take the form messageId_btn_index. A url button opens its link with
        // ACTION_VIEW.
        chat.grid().activate("20_btn_1")
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.org/w"), view.action to view.data)

        // A text button sends its value as an ordinary message.
        chat.grid().activate("20_btn_2")
        assertTrue(lastWork().contains("sendText({ peerId: Number(\"101\"), text: \"Помощь\" })"))
        answer(sent)

        // A callback button sends a script that looks up the button by its text and clicks it.
        // After a found answer and 1200 ms, the history is requested again.
        chat.grid().activate("20_btn_0")
        assertTrue(lastWork().contains("var wanted = \"Обновить\"") && lastWork().contains("target.click()"))
        answer("""{"ok":true,"result":{"found":true}}""")
        idleFor(1200)
        assertTrue(lastWork().contains("getHistory"))
    }

    @Test
    fun callOpensTelegramAndClicksItsCallButtonThroughTheHotkeyService() {
        // The service is set up, and its onServiceConnected is invoked by reflection, as the
        // system would on connection. TelegramTest clears the service's static instance before
        // every test.
        val service = Robolectric.setupService(GlobalHotkeyAccessibilityService::class.java)
        GlobalHotkeyAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        // A fake window for the accessibility service: a root in Telegram's package that holds one
        // clickable node described as the call button.
        val callButton = AccessibilityNodeInfo.obtain().apply { isClickable = true; contentDescription = "Позвонить" }
        val telegram = AccessibilityNodeInfo.obtain().apply { packageName = "org.telegram.messenger" }
        shadowOf(telegram).addChild(callButton)
        val window = AccessibilityWindowInfo.obtain().also { shadowOf(it).setRoot(telegram) }
        shadowOf(service as AccessibilityService).setWindows(listOf(window))

        online()
        val chat = openChat("""{"ok":true,"result":{"readMaxId":1,"messages":[{"id":1,"sender":"Анна","text":"Позвони"}]}}""")
        // The grid's corner tile starts the call.
        chat.grid().corner()!!.onActivate()
        val open = nextStarted()!!
        assertEquals("org.telegram.messenger" to Uri.parse("tg://openmessage?user_id=101"), open.`package` to open.data)
        // After 3500 ms and one further 700 ms step, the call button has been clicked exactly
        // once.
        idleFor(3500 + 700)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(callButton).performedActions)
        assertEquals("Звоню", spoken().last())
    }

    @Test
    fun callWithoutTheHotkeyServiceEndsAskingForAManualCall() {
        online()
        val chat = openChat("""{"ok":true,"result":{"readMaxId":1,"messages":[{"id":1,"sender":"Анна","text":"Позвони"}]}}""")
        chat.grid().corner()!!.onActivate()
        // Without the hotkey service, by 3500 ms plus twelve 700 ms steps the screen has given up
        // and asks for a manual call.
        idleFor(3500 + 12 * 700)
        assertEquals("Не удалось найти кнопку звонка. Попробуйте позвонить вручную в Телеграме.", spoken().last())
    }

    @Test
    fun aMissingMicrophoneIsAskedForOncePerVisit() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val intent = Intent(app, ChatActivity::class.java).putExtra("peer_id", "101").putExtra("title", "Анна")
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        val asked = shadowOf(chat.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The user says no: the closing dialog pauses and resumes the screen.
        chat.pause().resume()
        assertSame(asked, shadowOf(chat.get()).lastRequestedPermission)
    }
}
