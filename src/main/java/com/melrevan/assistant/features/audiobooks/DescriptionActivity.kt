/*
 * Displays a title and its description as white text on a dark background inside a scroll view,
 * then reads the description aloud. Both values come from intent extras. A missing or blank
 * description is replaced with a fixed placeholder.
 */
package com.melrevan.assistant.features.audiobooks

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity

/** Full book description, read aloud on entry. */
class DescriptionActivity : GamepadActivity() {
    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // The placeholder is both shown and announced.
        val text = intent.getStringExtra(EXTRA_TEXT).orEmpty().ifBlank { "Описание отсутствует" }

        val body = TextView(this).apply {
            this.text = "$title\n\n$text"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            // Converts 24 dp to pixels, so a density of 2.0 gives 48 px.
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        // Scrollable container for long descriptions.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFF121212.toInt())
            addView(body)
        })

        // Only the description is spoken, not the title. It is spoken once per creation, not again
        // on resume.
        Announcer.get(this).announce(text)
    }
}
