package com.melrevan.assistant.core.input

/**
 * Represents the high-level actions we support for controller input.
 */
enum class GamepadAction {
    NAVIGATE_UP,
    NAVIGATE_DOWN,
    NAVIGATE_LEFT,
    NAVIGATE_RIGHT,
    ACTIVATE,
    BACK,
    CONTEXT_MENU,
    REPEAT_ANNOUNCEMENT,
    /**
     * R1, R2 and L1 name raw shoulder buttons, not a navigation meaning.
     */
    R1,
    R2,
    L1
}
