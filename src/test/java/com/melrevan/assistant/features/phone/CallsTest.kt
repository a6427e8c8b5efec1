/*
 * Tests the calls screens on PhoneTest's in-memory providers: the phone book, the keypad dialer
 * and the call log. Each screen is reached by activating a tile and following the intent it
 * started, and a call is checked as an ACTION_CALL intent with a tel: URI. Dictation goes through
 * dictate, and the permission tests deny a permission, check the spoken request, then grant it and
 * retry.
 */
package com.melrevan.assistant.features.phone

import android.Manifest
import android.content.Intent
import android.provider.CallLog
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Every test starts with the host's permissions granted; tests deny them as needed.
 */
class CallsTest : PhoneTest() {

    /**
     * Opens the calls home screen directly, without the phone home screen.
     */
    private fun callsHome() = Robolectric.buildActivity(CallsHomeActivity::class.java).setup().get()

    /**
     * The call must be placed directly with ACTION_CALL, with the number as given.
     */
    private fun assertCalled(number: String) {
        val call = nextStarted()!!
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:$number", call.dataString)
    }

    @Test
    fun phoneBookCallsAContactAndVoiceSearchKeepsItsFilterOnResume() {
        contact("Борис", "112")
        contact("Анна Петрова", "+79001112233")
        Robolectric.buildActivity(PhoneHomeActivity::class.java).setup().get().grid().activate("calls")
        follow(CallsHomeActivity::class.java).get().grid().activate("contacts")
        val book = follow(ContactListActivity::class.java)

        // Names are sorted, so the contact inserted second comes first; labels show the number as
        // stored.
        assertEquals(listOf("Анна Петрова: +79001112233", "Борис: 112"), book.get().loadedTiles().map { it.label })
        // The spoken label groups the number's digits, so +79001112233 reads as +7 900 111 22 33.
        assertEquals("Анна Петрова, +7 900 111 22 33", book.get().grid().items()[0].spokenLabel)
        // Id "1" selects the contact with number 112, which sorts second.
        book.get().grid().activate("1")
        assertCalled("112")

        // The dictated lowercase text still matches the capitalized name, so only the matching
        // contact stays.
        book.dictate("петров")
        assertEquals(listOf("Анна Петрова: +79001112233"), book.get().loadedTiles().map { it.label })
        // The count is spoken first, then the focused contact.
        assertEquals(listOf("Контактов: 1.", "Анна Петрова, +7 900 111 22 33"), spoken().takeLast(2))
        // B clears the filter rather than leaving: both contacts are listed again.
        book.get().press(KeyEvent.KEYCODE_BUTTON_B)
        assertEquals(2, book.get().grid().items().size)
    }

    @Test
    fun dialerReadsBackKeypadDigitsAndCallsADictatedNumber() {
        callsHome().grid().activate("dialer")
        val dialer = follow(DialerActivity::class.java)
        // A on the first key enters 1, right then A enters 2, and R1 reads the digits back.
        dialer.get().press(KeyEvent.KEYCODE_BUTTON_A)
        dialer.get().press(KeyEvent.KEYCODE_DPAD_RIGHT)
        dialer.get().press(KeyEvent.KEYCODE_BUTTON_A)
        dialer.get().press(KeyEvent.KEYCODE_BUTTON_R1)
        assertEquals("1 2", spoken().last())

        // The dictated number is read back with a confirmation prompt; A accepts and the spaces
        // are dropped from the called number.
        dialer.dictate("8 900 123 45 67")
        assertEquals(
            "Вы продиктовали номер: 8 900 123 45 67. Позвонить? Крестик — да, кружок — отменить, R1 — повторить.",
            spoken().last(),
        )
        dialer.get().press(KeyEvent.KEYCODE_BUTTON_A)
        assertCalled("89001234567")
    }

    @Test
    fun dialerCallsAServiceCodeWithItsHash() {
        callsHome().grid().activate("dialer")
        val dialer = follow(DialerActivity::class.java).get()
        // From key 1, three downs reach *, then A, right, A, right, A enter *, 0 and #, and down
        // then A presses the call key.
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A).forEach { dialer.press(it) }
        // schemeSpecificPart is decoded, so the # comes back as typed.
        assertEquals("*0#", nextStarted()!!.data!!.schemeSpecificPart)
    }

    @Test
    fun dialerKeepsTheDigitsWhenTheCallPermissionIsMissing() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        callsHome().grid().activate("dialer")
        val dialer = follow(DialerActivity::class.java).get()
        // Enters 1 and 2, moves down four rows and presses A with the call permission denied, then
        // R1 reads back 1 2: the digits were kept.
        listOf(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_R1).forEach { dialer.press(it) }
        assertEquals("1 2", spoken().last())

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Focus is still on the call key, so A now calls 12.
        dialer.press(KeyEvent.KEYCODE_BUTTON_A)
        assertCalled("12")
    }

    @Test
    fun phoneBookAsksForItsPermissionOnceWhenTheDialogCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        val book = Robolectric.buildActivity(ContactListActivity::class.java).setup()
        book.pause().resume() // the permission dialog covers the screen and goes, refused
        val ask = "Нет разрешения на контакты. Разрешите доступ в системном диалоге и повторите."
        // The opening resume and the one above speak the request only once.
        assertEquals(1, spoken().count { it == ask })

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // After granting, a resume loads the empty phone book.
        book.pause().resume()
        assertEquals(listOf("Телефонная книга пуста."), book.get().loadedTiles().map { it.label })
    }

    @Test
    fun callLogListsNewestFirstMissedOnlyAndCallsBack() {
        // Every row is expected with the minute-level date of t + 20000, so the test relies on
        // offsets of 1 s, 3 s and 20 s formatting to the same minute.
        val t = 1_700_000_000_000L
        row(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER to "112", CallLog.Calls.TYPE to CallLog.Calls.MISSED_TYPE, CallLog.Calls.DATE to t + 1000)
        row(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER to "+79001112233", CallLog.Calls.CACHED_NAME to "Анна",
            CallLog.Calls.TYPE to CallLog.Calls.INCOMING_TYPE, CallLog.Calls.DATE to t + 3000)
        row(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER to "555", CallLog.Calls.TYPE to CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.DATE to t + 20000)
        val home = callsHome()

        home.grid().activate("recent")
        // Newest first: 20 s, 3 s, then 1 s after t; a number without a cached name is spoken
        // digit by digit, and a cached name replaces the number.
        val recent = follow(CallLogListActivity::class.java).get().loadedTiles()
        val date = SimpleDateFormat("d MMMM, HH:mm", Locale("ru")).format(t + 20000)
        assertEquals(
            listOf("5 5 5, исходящий", "Анна, входящий", "1 1 2, пропущенный").map { "$it, $date" },
            recent.map { it.spokenLabel },
        )

        home.grid().activate("missed")
        val missed = follow(CallLogListActivity::class.java).get()
        // The missed list shows the number without spaces in its label.
        assertEquals(listOf("112, пропущенный, $date"), missed.loadedTiles().map { it.label })
        // takeLast(2)[0] picks the utterance before the last one.
        assertEquals("Пропущенные: 1", spoken().takeLast(2)[0])
        // Tile "0" is the only missed call.
        missed.grid().activate("0")
        assertCalled("112")
    }

    @Test
    fun callLogAsksForItsPermissionAndSkipsHiddenNumbers() {
        // A missed call with an empty number, which the list is expected to skip.
        row(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER to "", CallLog.Calls.TYPE to CallLog.Calls.MISSED_TYPE, CallLog.Calls.DATE to 1L)
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG)
        callsHome().grid().activate("missed")
        val missed = follow(CallLogListActivity::class.java).get()
        // Without permission the list holds only the permission tile.
        assertEquals(listOf("permission"), missed.grid().items().map { it.id })
        assertEquals("Нет разрешения на журнал звонков. Разрешите доступ в системном диалоге и повторите.", spoken().last())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // Activating it after granting reloads; the empty-number call is skipped, so the missed
        // list reads empty.
        missed.grid().activate("permission")
        assertEquals(listOf("Пропущенные: пусто."), missed.loadedTiles().map { it.label })
    }
}
