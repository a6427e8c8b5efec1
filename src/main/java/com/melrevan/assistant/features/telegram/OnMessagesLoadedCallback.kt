/*
 * Stateless no-argument callback whose empty body has no effect.
 */
package com.melrevan.assistant.features.telegram

internal object OnMessagesLoadedCallback : () -> Unit {
    override fun invoke() {}
}
