/*
 * Stateless reply handler that ignores its JSON argument, null included.
 */
package com.melrevan.assistant.features.telegram

import org.json.JSONObject

internal object OnDestroyCallback : (JSONObject?) -> Unit {
    override fun invoke(response: JSONObject?) {}
}
