/*
 * Routes key-down and generic motion events through a GamepadInputManager, which reports each
 * recognised action back into handleGamepadAction. Navigation, activation and repeat actions go to
 * the grid a subclass returns from getTileGrid, and are silently dropped when that is null. BACK
 * goes through the back-press dispatcher, so registered callbacks run before the default finish.
 * L1 reads and updates one timestamp field to tell a single press from a pair.
 */
package com.melrevan.assistant.core.ui

import android.app.KeyguardManager
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.input.GamepadInputManager
import com.melrevan.assistant.core.status.NetworkStatusAnnouncer
import com.melrevan.assistant.core.status.StatusAnnouncer
import com.melrevan.assistant.core.ui.tiles.TileGridView

/**
 * Base activity that translates key/motion events into [GamepadAction]s and dispatches them to
 * the current [TileGridView] (if any) or to overridable hooks.
 *
 * L1 announces status; a second L1 press within [L1_DOUBLE_PRESS_WINDOW_MS] announces the
 * network status instead. REPEAT_ANNOUNCEMENT re-reads the current focused item.
 */
abstract class GamepadActivity : AppCompatActivity() {

    /**
     * Zero means no first press is pending. It is reset to zero after a double press, so a third
     * quick press starts a new pair instead of chaining.
     */
    private var lastL1PressElapsed: Long = 0L
    /**
     * The callback calls handleGamepadAction virtually, so a subclass override receives every
     * action from the input manager.
     */
    private val inputManager = GamepadInputManager { action -> handleGamepadAction(action) }

    /** Subclass exposes the underlying grid for focus management. */
    protected open fun getTileGrid(): TileGridView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Show over the lock screen and ask the system to dismiss the keyguard.
        showOverLockScreen()
    }

    @Suppress("DEPRECATION")
    private fun showOverLockScreen() {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN is offered to the input manager, and key-up events always reach the
        // default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && inputManager.handleKeyDown(event.keyCode, event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Motion events are offered regardless of action, and any the manager declines fall
        // through to the default handling.
        if (inputManager.handleGenericMotion(event)) return true
        return super.dispatchGenericMotionEvent(event)
    }

    protected open fun handleGamepadAction(action: GamepadAction) {
        when (action) {
            GamepadAction.NAVIGATE_UP -> getTileGrid()?.moveFocus(-1)
            GamepadAction.NAVIGATE_DOWN -> getTileGrid()?.moveFocus(1)
            GamepadAction.NAVIGATE_RIGHT -> getTileGrid()?.moveRight()
            GamepadAction.NAVIGATE_LEFT -> getTileGrid()?.moveLeft()
            GamepadAction.ACTIVATE -> getTileGrid()?.activateFocused()
            GamepadAction.BACK -> onBackPressedDispatcher.onBackPressed()
            GamepadAction.REPEAT_ANNOUNCEMENT -> getTileGrid()?.announceFocusedAgain()
            GamepadAction.L1 -> {
                val now = SystemClock.elapsedRealtime()
                // Example: a press at 10 000 ms stores 10 000. A press at 10 400 gives 400, which
                // is within 500, so the network status is spoken and the field resets. A press at
                // 10 700 then gives 10 700, so plain status is spoken.
                if (now - lastL1PressElapsed <= L1_DOUBLE_PRESS_WINDOW_MS) {
                    lastL1PressElapsed = 0L
                    NetworkStatusAnnouncer(this).announceStatus()
                } else {
                    lastL1PressElapsed = now
                    StatusAnnouncer(this).announceStatus()
                }
            }
            else -> Unit
        }
    }

    private companion object {
        const val L1_DOUBLE_PRESS_WINDOW_MS = 500L
    }
}
