package com.melrevan.assistant.features.youtube

import android.webkit.CookieManager

/**
 * Состояние входа в аккаунт Google по cookie-сессии WebView. Сам вход выполняет
 * [YoutubeLoginActivity].
 */
object YoutubeAuth {
    private const val YOUTUBE_URL = "https://www.youtube.com"

    /**
     * Есть ли cookie SAPISID (или её варианты) → пользователь залогинен.
     */
    fun isLoggedIn(): Boolean {
        val header = CookieManager.getInstance().getCookie(YOUTUBE_URL) ?: return false
        // The header has the form "a=1; b=2", so trim drops the space after each semicolon. Any
        // one of the three names counts as signed in.
        return header.split(";").any { fragment ->
            val name = fragment.substringBefore("=").trim()
            name == "SAPISID" || name == "__Secure-3PAPISID" || name == "__Secure-1PAPISID"
        }
    }

    /** Выход: `null` чистит *все* cookie, а не только для YouTube. */
    fun logOut() {
        CookieManager.getInstance().apply {
            removeAllCookies(null)
            flush()
        }
    }
}
