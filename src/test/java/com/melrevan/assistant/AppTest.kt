package com.melrevan.assistant

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Base of the app's tests: a fresh [Announcer] for each test (it is a process-wide singleton),
 * what the app said through TextToSpeech, and the tiles of a screen. After each test it prints
 * what the app said, so the test run shows every job's spoken result.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @get:Rule
    val testName = TestName()

    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshAnnouncer() {
        Announcer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the roots of the first test's data folder; each test has a new one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Announcer.get(app)
        idle()
    }

    @After
    fun printSpoken() {
        println("${javaClass.simpleName}.${testName.methodName} said: ${spoken().joinToString(" | ")}")
    }

    /** Everything the app has spoken in this test, oldest first. */
    fun spoken(): List<String> {
        idle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
        return shadowOf(tts).spokenTextList
    }

    fun idle() = ShadowLooper.idleMainLooper()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun Activity.grid(): TileGridView = findGrid(window.decorView)!!

    private fun findGrid(view: View): TileGridView? = when (view) {
        is TileGridView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findGrid(view.getChildAt(it)) }
        else -> null
    }

    @Suppress("UNCHECKED_CAST")
    fun TileGridView.items(): List<TileItem> =
        TileGridView::class.java.getDeclaredField("items").apply { isAccessible = true }.get(this) as List<TileItem>

    fun TileGridView.corner(): TileItem? =
        TileGridView::class.java.getDeclaredField("cornerItem").apply { isAccessible = true }.get(this) as TileItem?

    fun TileGridView.activate(id: String) = items().first { it.id == id }.onActivate()

    fun Activity.press(keyCode: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    /** A gamepad motion event with AXIS_Z [z] (the right stick's x, the player's trigger) and AXIS_RZ [rz]. */
    fun stick(z: Float, rz: Float): MotionEvent {
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_Z, z); setAxisValue(MotionEvent.AXIS_RZ, rz) }
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
    }
}
