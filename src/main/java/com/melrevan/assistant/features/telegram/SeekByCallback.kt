package com.melrevan.assistant.features.telegram

import org.json.JSONObject

/**
 * The seek reply, null included, is discarded without effect.
 */
internal object SeekByCallback : (JSONObject?) -> Unit {
    override fun invoke(response: JSONObject?) {}
}
