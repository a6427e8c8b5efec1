/*
 * Tests for the Telegram login check, the home screen and the chat lists, sharing TelegramTest's
 * WebView session. Once the page has loaded, the login screen polls it with a script reading
 * rootScope.myId. When the answer is true, it speaks success and moves to the home screen. The
 * tests cover a manual login, a page that loads slowly, polling that ends when the screen is
 * destroyed, microphone access limited to the Telegram origin, and chat lists filtered by kind and
 * reloaded on resume.
 */
package com.melrevan.assistant.features.telegram

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.widget.TextView
import com.melrevan.assistant.core.feature.FeatureRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class TelegramLoginTest : TelegramTest() {

    @Test
    fun loginCheckShowsThePageThenGoesHomeOnceLoggedIn() {
        // Starts the login screen through the launch intent the registry gives for the "telegram"
        // module.
        val intent = FeatureRegistry.modules.first { it.id == "telegram" }.launchIntent(app)
        val activity = Robolectric.buildActivity(TelegramLoginActivity::class.java, intent).setup().get()
        pageLoaded()
        // About a second after load, the first login check script has been sent.
        idleFor(1000)
        assertTrue(scripts().last().contains("rootScope.myId"))
        // The check's result is a bare boolean rather than a JSON string, so it is passed without
        // quoting.
        answerRaw("false")
        // Not logged in: the cover is lifted and the page is shown for a manual login.
        val container = webView().parent as ViewGroup
        // Child 1 of the WebView's container is the cover, and GONE means the page is visible. The
        // container's sibling TextView carries the login prompt.
        assertEquals(View.GONE, container.getChildAt(1).visibility)
        assertTrue((container.parent as ViewGroup).getChildAt(1).let { it as TextView }.text.startsWith("Войдите в Telegram"))

        // The next poll a second later answers true. The success is spoken, and 1200 ms later home
        // is started and login finishes.
        idleFor(1000)
        answerRaw("true")
        assertEquals("Вход выполнен", spoken().last())
        idleFor(1200)
        assertEquals(TelegramHomeActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dialogsAreSortedIntoTheirListsWithUnreadCounts() {
        val home = Robolectric.buildActivity(TelegramHomeActivity::class.java).setup().get()
        pageLoaded()
        idleFor(1000)
        answerRaw("true")
        // Every list gets the same four dialogs and must keep only those of its own kind.
        val dialogs = """{"ok":true,"result":[
            {"peerId":"101","kind":"contact","title":"Анна","unreadCount":3},
            {"peerId":"202","kind":"bot","title":"Погода","unreadCount":1},
            {"peerId":"-303","kind":"channel","title":"Новости","unreadCount":12},
            {"peerId":"-404","kind":"group","title":"Семья","unreadCount":5}]}"""
        val expected = mapOf(
            "contacts" to "Анна (3 непрочитанных)", "groups" to "Семья (5 непрочитанных)",
            "channels" to "Новости (12 непрочитанных)", "bots" to "Погода (1 непрочитанных)",
        )
        // For each category tile: activate it, build the list from the started intent, answer with
        // all the dialogs, and expect a single label.
        val lists = expected.map { (tile, label) ->
            home.grid().activate(tile)
            val list = Robolectric.buildActivity(ChatListActivity::class.java, nextStarted()).setup().get()
            answer(dialogs)
            assertEquals(listOf(label), list.grid().items().map { it.label })
            list
        }
        // A contact's tile opens its chat with the bare name.
        lists.first().grid().activate("101")
        val chat = nextStarted()!!
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("101" to "Анна", chat.getStringExtra("peer_id") to chat.getStringExtra("title"))
    }

    @Test
    fun aPageSlowerThanASecondIsAskedOnlyOnceItHasLoaded() {
        Robolectric.buildActivity(TelegramLoginActivity::class.java).setup()
        // After 1500 ms without onPageFinished, the page must not have been given a login check.
        idleFor(1500)
        // Still loading: the page has no root scope yet, so no login check is put to it.
        assertFalse(scripts().any { "rootScope.myId" in it })
        pageLoaded()
        idleFor(500)
        answerRaw("true")
        assertEquals("Вход выполнен", spoken().last())
    }

    @Test
    fun theMicrophoneIsGrantedToTheTelegramPageAlone() {
        Robolectric.buildActivity(TelegramLoginActivity::class.java).setup()
        val granted = mutableListOf<String>()
        for (origin in listOf("https://web.telegram.org/", "https://example.org/")) {
            // Both origins ask for audio capture. grant() only records the origin, and deny() does
            // nothing.
            webView().webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { granted += origin }
                override fun deny() {}
            })
        }
        assertEquals(listOf("https://web.telegram.org/"), granted)
    }

    @Test
    fun aLoginCheckAnsweredAfterTheScreenClosedPollsNoMore() {
        val login = Robolectric.buildActivity(TelegramLoginActivity::class.java).setup()
        pageLoaded()
        idleFor(1000)
        // The screen is destroyed before the check is answered false. Three seconds later there
        // must still be only one check script.
        login.pause().stop().destroy()
        answerRaw("false")
        idleFor(3000)
        assertEquals(1, scripts().count { "rootScope.myId" in it })
    }

    @Test
    fun aCategoryWithNoChatsSaysSoAndIsRefreshedOnResume() {
        // The BOTS list is answered with only a contact, so it is empty and says so.
        val list = Robolectric.buildActivity(ChatListActivity::class.java,
            Intent(app, ChatListActivity::class.java).putExtra("kind", "BOTS")).setup()
        pageLoaded()
        idleFor(1000)
        answer("""{"ok":true,"result":[{"peerId":"101","kind":"contact","title":"Анна","unreadCount":0}]}""")
        assertEquals("Боты: пусто.", spoken().last())
        // Resuming reloads the list, and the new answer fills it with the bot.
        list.pause().resume()
        answer("""{"ok":true,"result":[{"peerId":"202","kind":"bot","title":"Погода","unreadCount":1}]}""")
        assertEquals(listOf("Погода (1 непрочитанных)"), list.get().grid().items().map { it.label })
    }
}
