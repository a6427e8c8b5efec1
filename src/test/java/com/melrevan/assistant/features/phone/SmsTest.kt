/*
 * Robolectric tests for the SMS screens, each starting from the SMS home grid. The first test
 * follows compose through a contact pick and a dictated text, then checks the shadow SmsManager's
 * last multipart send and the spoken confirmation. The second seeds inbox rows and checks the
 * unread list's order and labels, then checks the reply hand-off to compose. The shadow below
 * gives SmsManager a subscription id, so sending can run under Robolectric.
 */
package com.melrevan.assistant.features.phone

import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/** A device's SmsManager asks the telephony service for its SMS subscription; Robolectric has no such service. */
@Implements(SmsManager::class)
class SubscribedSmsManagerShadow : ShadowSmsManager() {
    /**
     * Returns the default SMS subscription id directly instead of asking the telephony service, so
     * code that resolves a subscription before sending gets a value.
     */
    @Implementation
    fun getSubscriptionId(): Int = SubscriptionManager.getDefaultSmsSubscriptionId()
}

@Config(shadows = [SubscribedSmsManagerShadow::class])
class SmsTest : PhoneTest() {

    /**
     * Each call builds a new home activity, and setup() runs it through create, start and resume.
     */
    private fun smsHome() = Robolectric.buildActivity(SmsHomeActivity::class.java).setup().get()

    @Test
    fun composeSendsADictatedTextToAPickedContact() {
        contact("Анна", "+79001112233")
        smsHome().grid().activate("compose")
        val compose = follow(SmsComposeActivity::class.java)
        compose.get().grid().activate("from_contacts")
        // The pick intent is used twice: to build the contact list, and as the request when the
        // result is handed back. Compose can then match the result to its request.
        val pick = nextStarted()!!
        val book = Robolectric.buildActivity(ContactListActivity::class.java, pick).setup().get()
        // The tiles are loaded before activating "0". Tile ids are list positions, and the only
        // contact seeded is at position 0.
        book.loadedTiles()
        book.grid().activate("0")
        assertTrue(book.isFinishing)
        // Robolectric does not carry results between activities, so the book's result code and
        // intent are delivered to compose by hand.
        shadowOf(compose.get()).receiveResult(pick, shadowOf(book).resultCode, shadowOf(book).resultIntent)

        compose.dictate("Буду в семь")
        compose.get().press(KeyEvent.KEYCODE_BUTTON_A)

        // The text goes out through the multipart send, so even a short message is checked as a
        // one-element parts list.
        val sent = shadowOf(compose.get().getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("+79001112233", sent.destinationAddress)
        assertEquals(listOf("Буду в семь"), sent.parts)
        assertEquals("Сообщение отправлено", spoken().last())
    }

    @Test
    fun unreadListNamesTheSenderAndReplyOpensComposeForIt() {
        contact("Анна", "+79001112233")
        // Base time for the rows; the offsets give the three messages a fixed order.
        val t = 1_700_000_000_000L
        fun sms(address: String, body: String, date: Long, read: Int) = row(
            Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS to address, Telephony.Sms.BODY to body,
            Telephony.Sms.DATE to date, Telephony.Sms.READ to read, Telephony.Sms.TYPE to Telephony.Sms.MESSAGE_TYPE_INBOX,
        )
        // Unread (READ 0), and the sender matches no contact.
        sms("112", "Ты где", t + 1000, 0)
        // Already read (READ 1), so it must not appear in the unread list.
        sms("555", "Код 1234", t + 2000, 1)
        sms("+79001112233", "Перезвони", t + 3000, 0)

        smsHome().grid().activate("unread")
        val list = follow(SmsMessageListActivity::class.java).get()
        // Newest first: the contact's message at t + 3000 comes before the one at t + 1000. A
        // sender without a contact is spoken digit by digit, and a matched number is spoken as the
        // contact name. Only the text before the first comma is compared.
        assertEquals(
            listOf("Непрочитано. Анна: Перезвони", "Непрочитано. 1 1 2: Ты где"),
            list.loadedTiles().map { it.spokenLabel.substringBefore(",") },
        )

        list.grid().activate("0")
        // Activating a message asks a yes/no question, and button A answers yes.
        assertEquals("Ответить на это сообщение? Крестик — да, кружок — нет.", spoken().last())
        list.press(KeyEvent.KEYCODE_BUTTON_A)
        val reply = nextStarted()!!
        assertEquals(SmsComposeActivity::class.java.name, reply.component!!.className)
        // The reply intent carries the sender's number and contact name as presets for compose.
        assertEquals("+79001112233", reply.getStringExtra(SmsComposeActivity.EXTRA_PRESET_ADDRESS))
        assertEquals("Анна", reply.getStringExtra(SmsComposeActivity.EXTRA_PRESET_NAME))
    }
}
