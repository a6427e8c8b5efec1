/*
 * Stateless no-op action for wherever a no-argument callback is required.
 */
package com.melrevan.assistant.features.telegram

internal object OnCreateCallback : () -> Unit {
    override fun invoke() {}
}
