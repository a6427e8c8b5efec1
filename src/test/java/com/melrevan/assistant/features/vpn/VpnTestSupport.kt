package com.melrevan.assistant.features.vpn

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail

/** The first view of this screen whose text is [text] (a button or a field). */
fun Activity.viewWithText(text: String? = null, type: Class<out TextView> = TextView::class.java): TextView =
    find(window.decorView) { type.isInstance(it) && (text == null || (it as TextView).text.toString() == text) }
        as TextView? ?: throw AssertionError("no ${type.simpleName} '$text'")

private fun find(view: View, match: (View) -> Boolean): View? = when {
    match(view) -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
    else -> null
}

/** Runs [idle] until [done] holds; the app's worker threads post their results to the main looper. */
fun waitUntil(idle: () -> Unit, what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
