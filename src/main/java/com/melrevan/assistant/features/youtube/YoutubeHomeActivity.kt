/*
 * Shows the YouTube tile menu and sends the user to sign in when no Google session cookie is
 * present. onResume runs on every return to this screen. The first time it finds no session, it
 * announces and opens YoutubeLoginActivity, guarded by hasRequestedLogin. Otherwise it builds
 * tiles whose labels mark the entries that need login. Feed and Shorts tiles recheck the session
 * when tapped and reopen login if it is missing; Search needs no login.
 */
package com.melrevan.assistant.features.youtube

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

/**
 * YouTube launcher hub.
 */
class YoutubeHomeActivity : GamepadActivity() {

    private lateinit var grid: TileGridView
    /**
     * Keeps onResume from reopening login endlessly when the user returns from it still signed
     * out.
     */
    private var hasRequestedLogin = false

    /**
     * grid is only set in onCreate, so this is usable from then on.
     */
    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply {
            addView(grid)
        })
    }

    override fun onResume() {
        super.onResume()
        // Trace: first resume while signed out sets the flag and opens login; back from login
        // still signed out, the flag is true, so tiles are shown with the "(нужен вход)" suffix.
        if (!YoutubeAuth.isLoggedIn() && !hasRequestedLogin) {
            hasRequestedLogin = true
            Announcer.get(this).announce("Нужен вход в аккаунт Google")
            startActivity(Intent(this, YoutubeLoginActivity::class.java))
        } else {
            showTiles()
        }
    }

    private fun showTiles() {
        // Computed once per showTiles call, so labels refresh on each resume.
        val loggedInSuffix = if (YoutubeAuth.isLoggedIn()) "" else " (нужен вход)"
        grid.setItems(listOf(
            TileItem("home","Главная$loggedInSuffix", { openFeed(FeedKind.HOME) }),
            TileItem("subscriptions","Подписки$loggedInSuffix", { openFeed(FeedKind.SUBSCRIPTIONS) }),
            TileItem("channels","Каналы$loggedInSuffix", { openFeed(FeedKind.CHANNELS) }),
            TileItem("shorts", "Шортсы$loggedInSuffix", { openShorts() }),
            TileItem("history","История$loggedInSuffix", { openFeed(FeedKind.HISTORY) }),
            TileItem("search","Поиск", { startActivity(Intent(this, SearchActivity::class.java)) }),
        ))
        grid.focusFirstIfNone()
        Announcer.get(this).announceBrief("Ютуб")
    }

    private fun openFeed(kind: FeedKind) {
        if(!YoutubeAuth.isLoggedIn()){
            Announcer.get(this).announce("Сначала нужно войти в аккаунт Google")
            // Clearing the flag lets onResume's first-time prompt run again after this attempt.
            hasRequestedLogin = false
            startActivity(Intent(this, YoutubeLoginActivity::class.java))
            return
        }
        // The feed kind travels as its enum name under FeedActivity.EXTRA_FEED_KIND.
        startActivity(Intent(this, FeedActivity::class.java).putExtra(FeedActivity.EXTRA_FEED_KIND, kind.name))
    }

    private fun openShorts() {
        if(!YoutubeAuth.isLoggedIn()){
            Announcer.get(this).announce("Сначала нужно войти в аккаунт Google")
            hasRequestedLogin = false
            startActivity(Intent(this, YoutubeLoginActivity::class.java))
            return
        }
        // Shorts skip the feed screen and open the player directly in shorts mode.
        startActivity(Intent(this, VideoPlayerActivity::class.java).putExtra(VideoPlayerActivity.EXTRA_SHORTS_MODE, true))
    }
}
