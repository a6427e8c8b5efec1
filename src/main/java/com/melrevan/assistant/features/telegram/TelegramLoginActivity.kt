/*
 * Shows a Telegram login screen that hosts the session's web view under an opaque cover and asks
 * TelegramSession once a second whether the user is logged in. onCreate builds the layout,
 * attaches the session to the container and schedules the first check. Each negative answer lifts
 * the cover once and schedules the next check. A refresh, from the button or the gamepad's
 * context-menu action, cancels the queued check, restores the cover, reloads and checks at once.
 * The first positive answer announces success and, after 1.2 seconds, opens TelegramHomeActivity
 * and finishes.
 */
package com.melrevan.assistant.features.telegram

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity

class TelegramLoginActivity : GamepadActivity() {

    private lateinit var statusView: TextView
    private lateinit var refreshButton: Button
    private lateinit var webViewContainer: FrameLayout
    private lateinit var coverView: View
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Lets onLoggedIn act only once, so a repeated positive answer does not announce or navigate
     * twice.
     */
    private var announcedLoggedIn = false
    /**
     * Set by revealLoginFormIfNeeded and cleared on refresh, so the cover is lifted and the
     * instructions are shown once per page load.
     */
    private var revealedLoginForm = false

    /**
     * Polls the session once a second and reschedules itself until a check reports logged in or
     * the screen has closed.
     */
    private val checkLoginTicker = object : Runnable {
        override fun run() {
            TelegramSession.checkLoggedIn { loggedIn, _ ->
                // An answer that comes after the screen closed neither navigates nor polls again.
                if (isDestroyed) return@checkLoggedIn
                if (loggedIn) {
                    onLoggedIn()
                } else {
                    revealLoginFormIfNeeded()
                    mainHandler.postDelayed(this, 1000)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        statusView = TextView(this).apply {
            text = "Проверка входа..."
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }

        refreshButton = Button(this).apply {
            text = "Обновить страницу"
            setOnClickListener { refreshLoginPage() }
        }

        webViewContainer = FrameLayout(this)

        // Обложка поверх WebView до первой проверки входа.
        coverView = View(this).apply { setBackgroundColor(0xFF121212.toInt()) }
        webViewContainer.addView(
            coverView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(refreshButton)
            addView(statusView)
            // Height 0 with weight 1 gives the container all the vertical space left after the
            // button and the status text.
            addView(webViewContainer, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            ))
        }
        setContentView(root)

        Announcer.get(this).announce(
            "Вход в Телеграм. Если страница не загрузится, квадрат — обновить страницу."
        )

        TelegramSession.attachTo(this, webViewContainer)
        // The first check waits one second, and the ticker schedules each later check itself.
        mainHandler.postDelayed(checkLoginTicker, 1000)
    }

    fun revealLoginFormIfNeeded() {
        if (revealedLoginForm) return
        revealedLoginForm = true
        coverView.visibility = View.GONE
        statusView.text =
            "Войдите в Telegram ниже по номеру телефона — как в обычном браузере. " +
            "Квадрат — обновить страницу."
    }

    private fun refreshLoginPage() {
        // Drops the queued tick so the immediate post below does not add a second once-a-second
        // loop on top of it.
        mainHandler.removeCallbacks(checkLoginTicker)
        revealedLoginForm = false
        coverView.visibility = View.VISIBLE
        statusView.text = "Обновление страницы..."
        Announcer.get(this).announce("Обновление страницы")
        TelegramSession.reload()
        mainHandler.post(checkLoginTicker)
    }

    override fun handleGamepadAction(action: GamepadAction) {
        if (action == GamepadAction.CONTEXT_MENU) {
            refreshLoginPage()
            return
        }
        super.handleGamepadAction(action)
    }

    fun onLoggedIn() {
        if (announcedLoggedIn) return
        announcedLoggedIn = true
        // Stops further polling while the delayed navigation below is pending.
        mainHandler.removeCallbacks(checkLoginTicker)
        Announcer.get(this).announce("Вход выполнен")
        statusView.text = "Вход выполнен"
        // After 1200 ms the home screen opens and finish removes this screen, so back does not
        // return to it.
        mainHandler.postDelayed({
            startActivity(Intent(this, TelegramHomeActivity::class.java))
            finish()
        }, 1200)
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 16 dp at density 2.75 gives 44
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        super.onDestroy()
        // Drops a queued tick so it cannot run after destruction. The isDestroyed check in the
        // ticker covers answers that were already in flight.
        mainHandler.removeCallbacks(checkLoginTicker)
    }
}
