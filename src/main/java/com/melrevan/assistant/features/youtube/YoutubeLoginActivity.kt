/*
 * Runs the Google sign-in for YouTube inside a WebView and closes itself once the session cookie
 * appears. onCreate puts status text above the WebView and, unless already signed in, launches the
 * system account chooser. The chooser result, or a failure to launch it, leads to loadLoginPage.
 * That method loads the sign-in page with any picked address filled in and starts a one-second
 * poll of YoutubeAuth.isLoggedIn on the main handler. onLoggedIn stops the poll, flushes cookies,
 * announces success and finishes after a pause; onDestroy removes any pending poll.
 */
package com.melrevan.assistant.features.youtube

import android.accounts.AccountManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts

import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity

/**
 * Вход в аккаунт Google через системный выбор аккаунта + WebView.
 *
 * Поток: AccountManager.newChooseAccountIntent выбирает аккаунт, его адрес подставляется в
 * /ServiceLogin?service=youtube&continue=... в WebView. Пока идёт вход, раз в секунду проверяется,
 * появилась ли cookie сессии YouTube; после этого экран сам закрывается.
 */
class YoutubeLoginActivity : GamepadActivity() {
    /**
     * Posts run on the UI thread, where the ticker may update views and finish the activity.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var webView: WebView
    private lateinit var statusView: TextView
    private var announcedLoggedIn = false

    /**
     * Registered as a field so it exists before the activity starts. A cancelled chooser gives
     * null data, so the page loads without an address.
     */
    private val accountPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        loadLoginPage(result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cookies must be accepted before loading, or the session cookie YoutubeAuth looks for is
        // never stored.
        CookieManager.getInstance().setAcceptCookie(true)

        statusView = TextView(this).apply {
            text = "Войдите в аккаунт Google ниже — как в обычном браузере."
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets this WebView keep cookies from hosts other than the current page's, as the flow
            // moves between accounts.google.com and youtube.com.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            // A plain client keeps navigation inside this WebView instead of handing links to an
            // external browser.
            webViewClient = WebViewClient()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(statusView)
            // Zero height with weight 1 gives the WebView all space below the status text.
            addView(webView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        Announcer.get(this).announce("Вход в аккаунт Google для Ютуба")

        // Already signed in: onLoggedIn announces and finishes without loading any page.
        if (YoutubeAuth.isLoggedIn()) return onLoggedIn()
        openAccountPickerThenLogin()
    }

    private fun openAccountPickerThenLogin() {
        // Если системный выбор аккаунта недоступен, открываем страницу входа без подсказки адреса.
        try {
            // Limited to "com.google" accounts; any launch failure falls back to the page without
            // an address.
            accountPicker.launch(
                AccountManager.newChooseAccountIntent(
                    null, null, arrayOf("com.google"), null, null, null, null))
        } catch (_: Exception) {
            loadLoginPage(null)
        }
    }

    private fun loadLoginPage(email: String?) {
        val base = "https://accounts.google.com/ServiceLogin?service=youtube" +
            "&continue=https://www.youtube.com/"
        // Uri.encode escapes the address so characters such as '@' survive in the query.
        val url = if (email.isNullOrBlank()) base
            else "$base&Email=" + Uri.encode(email)
        webView.loadUrl(url)
        // Removing before posting keeps a single ticker even if this runs more than once.
        mainHandler.removeCallbacks(checkLoginTicker)
        mainHandler.postDelayed(checkLoginTicker, 1000)
    }

    private val checkLoginTicker = object : Runnable {
        override fun run() {
            // Reschedules itself every 1000 ms with no limit until the cookie appears.
            if (YoutubeAuth.isLoggedIn()) onLoggedIn() else mainHandler.postDelayed(this, 1000)
        }
    }

    private fun onLoggedIn() {
        // Stops a second call, for example from a tick that was already queued, from announcing
        // twice.
        if (announcedLoggedIn) return
        announcedLoggedIn = true
        mainHandler.removeCallbacks(checkLoginTicker)
        // Writes cookies to persistent storage so the session outlasts this process.
        CookieManager.getInstance().flush()
        Announcer.get(this).announce("Вход выполнен")
        statusView.text = "Вход выполнен"
        // The 1200 ms delay lets the announcement start and the status show before the screen
        // closes.
        mainHandler.postDelayed({ finish() }, 1200)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Stops polling once the activity is gone.
     */
    override fun onDestroy() { super.onDestroy(); mainHandler.removeCallbacks(checkLoginTicker) }
}
