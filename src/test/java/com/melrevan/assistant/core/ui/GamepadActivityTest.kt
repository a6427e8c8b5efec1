/*
 * Drives the settings screen with gamepad keys, the analog stick and touch events, checking focus,
 * the spoken text, the activity started and the clipboard. The key test walks the four-tile grid,
 * where a move past either end speaks a boundary phrase and then the tile again, checks that A on
 * the last tile starts the update screen, and checks that B finishes the activity. The touch test
 * checks that one tap speaks a tile, a second tap 150 ms later starts it, and a held press copies
 * its label.
 */
package com.melrevan.assistant.core.ui

import android.content.ClipboardManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.settings.SettingsActivity
import com.melrevan.assistant.update.UpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** C3 on a real screen (Settings: voice, accessibility, battery, update). */
class GamepadActivityTest : AppTest() {

    /**
     * Builds a touch at (10, 10) with no meta state; callers pass the down and event times so each
     * tap's length and the gap between taps are chosen exactly.
     */
    private fun touch(action: Int, downTime: Long, time: Long) =
        MotionEvent.obtain(downTime, time, action, 10f, 10f, 0)

    @Test
    fun keysAndStickMoveFocusActivateRepeatAndGoBack() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val grid = activity.grid()
        // Opening speaks the screen's title and then the focused first tile.
        assertEquals(listOf("Настройки", "Голос озвучки"), spoken())

        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        // One DPAD_DOWN moves focus from index 0 to 1.
        assertEquals(1, grid.currentFocusedIndex())
        // The stick fires on the second event in one direction.
        activity.dispatchGenericMotionEvent(stick(0f, -1f))
        assertEquals(1, grid.currentFocusedIndex())
        activity.dispatchGenericMotionEvent(stick(0f, -1f))
        assertEquals(0, grid.currentFocusedIndex())
        // Focus is already at 0, so up speaks the start-of-list phrase and then the first tile
        // again, as the expected list shows.
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        // Y adds nothing to the expected speech: the eight expected utterances are all accounted
        // for by the moves.
        activity.press(KeyEvent.KEYCODE_BUTTON_Y)
        // From index 0 three downs reach the last tile, the update one, and the fourth speaks the
        // end-of-list phrase with focus staying there.
        repeat(4) { activity.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        activity.press(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(UpdateActivity::class.java.name, nextStarted()!!.component!!.className)
        // drop(2) skips the title and first-tile announcements made on opening.
        assertEquals(
            listOf(
                "Включить глобальную кнопку джойстика", "Голос озвучки", "начало списка", "Голос озвучки",
                "Включить глобальную кнопку джойстика", "Разрешить работу в фоне без ограничений",
                "Проверить обновления", "конец списка",
            ),
            spoken().drop(2),
        )
        activity.press(KeyEvent.KEYCODE_BUTTON_B)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tapDoubleTapAndLongPressOnATile() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Child 3 of the grid's first child is the fourth tile, the update tile.
        val tile = (activity.grid().getChildAt(0) as ViewGroup).getChildAt(3)
        val t = SystemClock.uptimeMillis()

        // A 50 ms tap only speaks the tile's label.
        tile.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, t, t))
        tile.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, t, t + 50))
        assertEquals("Проверить обновления", spoken().last())
        // A second tap starting 150 ms after the first counts as a double tap and starts the
        // update screen.
        tile.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, t + 150, t + 150))
        tile.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, t + 150, t + 200))
        assertEquals(UpdateActivity::class.java.name, nextStarted()!!.component!!.className)

        // Idling a second lets any pending tap timeout run before the press below.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val down = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent; the following idle lets the long-press timeout fire, which
        // copies the tile's label and speaks the confirmation.
        tile.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, down))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("Скопировано", spoken().last())
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Проверить обновления", clip.getItemAt(0).text.toString())
    }
}
