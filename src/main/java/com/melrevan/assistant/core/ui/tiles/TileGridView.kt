package com.melrevan.assistant.core.ui.tiles

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.melrevan.assistant.core.tts.Announcer

/**
 * A vertically-scrolled list of focusable tiles, plus an optional "corner" item rendered
 * below a gap. A tap focuses a tile and announces it, double-tap activates, long-press
 * copies the tile label, and Right from the last item focuses the corner.
 *
 * The grid itself is a [ScrollView].
 */
class TileGridView(context: Context) : ScrollView(context) {

    /**
     * While the corner is focused, focusedIndex keeps the last tile, so leaving the corner resumes
     * from it. -1 means no tile is focused.
     */
    private var cornerFocused = false
    private var cornerItem: TileItem? = null
    private var cornerView: TextView? = null
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    private val items = mutableListOf<TileItem>()
    private val tileViews = mutableListOf<TextView>()
    private var focusedIndex: Int = -1
    private val announcer: Announcer = Announcer.get(context)

    init {
        isFillViewport = true
        setPadding(48, 48, 48, 48)
        clipToPadding = false
        addView(
            content,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }

    fun setItems(newItems: List<TileItem>) {
        items.clear(); items += newItems
        tileViews.clear()
        cornerFocused = false
        content.removeAllViews()
        // setItems focuses nothing and announces nothing. Callers use focusFirstIfNone when a
        // first focus is wanted.
        focusedIndex = -1
        items.forEachIndexed { index, item ->
            val tv = TextView(context).apply {
                text = item.label
                textSize = 26f
                gravity = Gravity.CENTER
                setPadding(32, 56, 32, 56)
                setTextColor(Color.WHITE)
                setBackgroundColor(COLOR_UNFOCUSED)
                isClickable = true
                isFocusable = true
            }

            // onDown must return true or the detector drops the rest of the gesture. It fires on
            // every touch, so a double tap announces the tile and then activates it.
            val gd = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean {
                    focusItem(index, forceAnnounce = true)
                    return true
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    activateItem(index)
                    return true
                }

                override fun onLongPress(e: MotionEvent) {
                    copyToClipboard(item.label)
                }
            })

            // Returning the detector's result consumes the touch, bypassing the TextView's own
            // click handling.
            tv.setOnTouchListener { _, ev -> gd.onTouchEvent(ev) }

            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = if (index == 0) 0 else 24
            }
            content.addView(tv, lp)
            tileViews += tv
        }
        // removeAllViews also dropped the corner view, so it is rebuilt after the tiles to stay
        // last.
        cornerItem?.also { addCornerView(it) }
    }

    /** Set the corner item shown below a gap in the grid, or remove it with null. */
    fun setCornerItem(item: TileItem?) {
        // The old corner view is removed first so at most one is ever in the list.
        cornerView?.let { content.removeView(it) }
        cornerView = null
        cornerFocused = false
        cornerItem = item
        item?.let { addCornerView(it) }
    }

    private fun addCornerView(item: TileItem) {
        val tv = TextView(context).apply {
            text = item.label
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(32, 40, 32, 40)
            setTextColor(Color.WHITE)
            setBackgroundColor(COLOR_UNFOCUSED)
            isClickable = true
            isFocusable = true
        }

        val gd = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                focusCorner()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                activateCorner()
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                copyToClipboard(item.label)
            }
        })

        tv.setOnTouchListener { _, ev -> gd.onTouchEvent(ev) }

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // This margin is the gap that sets the corner apart from the tiles.
            topMargin = 48
        }
        content.addView(tv, lp)
        cornerView = tv
    }

    /** Move focus to a specific item index. Announces when focus changes or if [forceAnnounce]. */
    fun focusItem(index: Int, forceAnnounce: Boolean = false) {
        // Out-of-range indexes, including -1, are ignored without changing focus.
        if (index !in items.indices) return
        // Returning from the corner counts as a change even when the index is the same.
        val changed = focusedIndex != index || cornerFocused
        cornerFocused = false
        cornerView?.setBackgroundColor(COLOR_UNFOCUSED)
        tileViews.getOrNull(focusedIndex)?.setBackgroundColor(COLOR_UNFOCUSED)
        focusedIndex = index
        tileViews[index].setBackgroundColor(COLOR_FOCUSED)
        scrollToView(tileViews[index])
        if (changed || forceAnnounce) {
            announcer.announce(items[index].spokenLabel)
        }
    }

    /** Move focus by [delta] in the "Down/Up" direction (skips corner). */
    fun moveFocus(delta: Int) {
        val fromCorner = cornerFocused
        if (cornerFocused) {
            // Leave the corner and continue from the last focused tile.
            cornerFocused = false
            cornerView?.setBackgroundColor(COLOR_UNFOCUSED)
        }
        if (items.isEmpty()) return
        // Example: from -1, both delta 1 and -1 land on 0. With 3 items at index 2, delta 1 clamps
        // back to 2 and the end of the list is announced; from the corner, tile 2 is focused again.
        val next = (focusedIndex + delta).coerceIn(0, items.size - 1)
        if (next == focusedIndex && focusedIndex != -1 && !fromCorner) {
            announcer.announceBrief(if (delta < 0) "начало списка" else "конец списка")
            return
        }
        focusItem(next, forceAnnounce = fromCorner)
    }

    /** Right pad click — from the last item, focus the corner; from the corner, do nothing. */
    fun moveRight() {
        if (cornerItem == null) return
        if (cornerFocused) return
        // With no tiles, Right goes straight to the corner.
        if (items.isEmpty() || focusedIndex == items.size - 1) {
            focusCorner()
        }
    }

    /** Move left → from the corner back to the last item. */
    fun moveLeft() {
        if (!cornerFocused) return
        cornerFocused = false
        cornerView?.setBackgroundColor(COLOR_UNFOCUSED)
        if (items.isNotEmpty()) {
            // forceAnnounce is needed because cornerFocused is already false, so focusing a tile
            // that was already last would not count as a change.
            focusItem(items.size - 1, forceAnnounce = true)
        }
    }

    fun activateFocused() {
        // With no tile focused, index -1 finds no item and nothing runs.
        if (cornerFocused) activateCorner() else activateItem(focusedIndex)
    }

    fun currentFocusedIndex(): Int? = if (cornerFocused || focusedIndex == -1) null else focusedIndex

    /**
     * Replace item labels in place, keeping focus by index, without announcing.
     * If the item count changes, the list is rebuilt and the first item is focused.
     */
    fun updateItemsSilently(newItems: List<TileItem>) {
        // When the size matches, focusedIndex and its highlight stay as they are. The stored items
        // are still replaced, so repeat announcements use the new spoken labels.
        if (newItems.size != items.size) {
            setItems(newItems)
            focusFirstIfNone()
            return
        }
        items.clear(); items += newItems
        newItems.forEachIndexed { i, item -> tileViews.getOrNull(i)?.text = item.label }
    }

    fun focusFirstIfNone() {
        if (focusedIndex == -1 && !cornerFocused && items.isNotEmpty()) focusItem(0)
    }

    fun announceFocusedAgain() {
        if (cornerFocused) cornerItem?.let { announcer.announce(it.spokenLabel) }
        else items.getOrNull(focusedIndex)?.let { announcer.announce(it.spokenLabel) }
    }

    /**
     * focusedIndex is left unchanged so moveFocus and moveLeft can resume from it. The corner is
     * announced on every call, even when it is already focused.
     */
    private fun focusCorner() {
        tileViews.getOrNull(focusedIndex)?.setBackgroundColor(COLOR_UNFOCUSED)
        cornerFocused = true
        cornerView?.setBackgroundColor(COLOR_FOCUSED)
        cornerView?.let { scrollToView(it) }
        cornerItem?.let { announcer.announce(it.spokenLabel) }
    }

    private fun scrollToView(target: View) {
        // Posting waits for layout so target.top and bottom are measured. Example: with height
        // 1000 and scrollY 0, a target bottom of 1200 scrolls to 224.
        target.post {
            val top = scrollY
            val bottom = scrollY + height
            if (target.top < top) smoothScrollTo(0, (target.top - PEEK_MARGIN_PX).coerceAtLeast(0))
            else if (target.bottom > bottom) smoothScrollTo(0, target.bottom - height + PEEK_MARGIN_PX)
        }
    }

    private fun activateCorner() {
        cornerItem?.onActivate?.invoke()
    }

    private fun activateItem(index: Int) {
        items.getOrNull(index)?.onActivate?.invoke()
    }

    private fun copyToClipboard(text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "tile" is the clip's description label. Only the text is the copied content.
        cm.setPrimaryClip(ClipData.newPlainText("tile", text))
        // Brief spoken confirmation
        announcer.announceBrief("Скопировано")
    }

    private companion object {
        const val COLOR_FOCUSED = 0xFF37474F.toInt()
        const val COLOR_UNFOCUSED = 0xFF263238.toInt()
        const val PEEK_MARGIN_PX = 24
    }
}
