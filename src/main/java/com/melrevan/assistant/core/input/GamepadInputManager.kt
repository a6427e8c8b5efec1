/*
 * Translates controller input into GamepadAction values delivered through the onAction callback.
 * Button and d-pad key codes map one-to-one to actions, and auto-repeats are ignored. Right-stick
 * motion on joystick sources becomes a direction that must appear on two consecutive motion events
 * before it fires, then repeats at most once per 350 ms while held. The stick fields carry state
 * between motion events, so one instance should receive every motion event in order. Return values
 * tell the caller whether the event was consumed.
 */
package com.melrevan.assistant.core.input

import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * Maps controller keys and the right stick to GamepadAction values.
 */
class GamepadInputManager(
    private val onAction: (GamepadAction) -> Unit
) {

    /**
     * lastStickDirection and its time record the last fired stick direction; pendingStickDirection
     * is the direction seen on the previous event, which the next event must match before anything
     * fires.
     */
    private var lastStickDirection: GamepadAction? = null
    private var lastStickEventTime: Long = 0L
    private var pendingStickDirection: GamepadAction? = null

    /**
     * Returns true only when the key maps to an action and onAction has run; unmapped keys and
     * repeats return false so the host can handle them.
     */
    fun handleKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.repeatCount > 0) {
            // Ignore long-press repeats; keep navigation predictable.
            return false
        }
        val action = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> GamepadAction.NAVIGATE_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> GamepadAction.NAVIGATE_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> GamepadAction.NAVIGATE_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> GamepadAction.NAVIGATE_RIGHT
            KeyEvent.KEYCODE_BUTTON_A -> GamepadAction.ACTIVATE
            KeyEvent.KEYCODE_BUTTON_B -> GamepadAction.BACK
            KeyEvent.KEYCODE_BUTTON_Y -> GamepadAction.REPEAT_ANNOUNCEMENT
            KeyEvent.KEYCODE_BUTTON_X -> GamepadAction.CONTEXT_MENU
            KeyEvent.KEYCODE_BUTTON_R1 -> GamepadAction.R1
            KeyEvent.KEYCODE_BUTTON_R2 -> GamepadAction.R2
            KeyEvent.KEYCODE_BUTTON_L1 -> GamepadAction.L1
            else -> {
                Log.d(TAG, "Unhandled keyCode=$keyCode ($event)")
                null
            }
        }
        action?.let {
            onAction(it)
            return true
        }
        return false
    }

    fun handleGenericMotion(event: MotionEvent): Boolean {
        // Handle the right stick of joystick sources.
        val isJoystick = (event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
        if (!isJoystick) return false

        val x = event.getAxisValue(MotionEvent.AXIS_Z)
        val y = event.getAxisValue(MotionEvent.AXIS_RZ)

        // The vertical axis is checked first, so a diagonal past the threshold on both axes, e.g.
        // x=0.8 y=-0.7, becomes NAVIGATE_UP.
        val direction = when {
            y < -STICK_THRESHOLD -> GamepadAction.NAVIGATE_UP
            y > STICK_THRESHOLD -> GamepadAction.NAVIGATE_DOWN
            x < -STICK_THRESHOLD -> GamepadAction.NAVIGATE_LEFT
            x > STICK_THRESHOLD -> GamepadAction.NAVIGATE_RIGHT
            else -> null
        }

        val now = System.currentTimeMillis()
        // A stick back inside the dead zone (both axes within ±0.6) clears both states, so the
        // next push again needs two events before it fires.
        if (direction == null) {
            lastStickDirection = null
            pendingStickDirection = null
            return false
        }

        // Debounce and require the direction to persist for a tick before navigating.
        if (direction == lastStickDirection && now - lastStickEventTime < STICK_REPEAT_DELAY_MS) {
            // Consume while still within the repeat delay.
            return true
        }
        // Trace: first event UP sets pending and only consumes; second UP fires; further UP events
        // are swallowed until 350 ms pass, then fire again; switching to LEFT restarts the
        // two-event wait.
        if (direction != pendingStickDirection) {
            pendingStickDirection = direction
            return true
        }

        // Reached when the direction is confirmed by the previous event and either is new or the
        // repeat delay has elapsed.
        lastStickDirection = direction
        lastStickEventTime = now
        Log.d(TAG, "Right stick x=$x y=$y -> $direction")
        onAction(direction)
        return true
    }

    private companion object {
        const val TAG = "GamepadInputManager"
        const val STICK_THRESHOLD = 0.6f
        const val STICK_REPEAT_DELAY_MS = 350L
    }
}
