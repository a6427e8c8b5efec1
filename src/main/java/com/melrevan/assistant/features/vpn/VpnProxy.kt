package com.melrevan.assistant.features.vpn

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor

/**
 * The app's own traffic bypasses the tunnel (`addDisallowedApplication(packageName)` in
 * [XrayVpnService]), so its WebViews and ExoPlayer reach the server through xray's local HTTP
 * inbound instead. [VlessConfigBuilder] opens that inbound at [HOST]:[PORT].
 */
object VpnProxy {

    const val HOST = "127.0.0.1"
    const val PORT = 10809

    /** Runs the ProxyController callbacks right on the calling (main) thread. */
    private val direct = Executor { it.run() }

    /** Points every WebView of the app at the local inbound. Main thread only. */
    fun applyWebViewProxy() {
        // WebViews too old for proxy override keep going direct.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return
        val config = ProxyConfig.Builder().addProxyRule("$HOST:$PORT").build()
        ProxyController.getInstance().setProxyOverride(config, direct) {}
    }

    /** Sends the WebViews direct again. Main thread only. */
    fun clearWebViewProxy() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return
        ProxyController.getInstance().clearProxyOverride(direct) {}
    }

    /**
     * ExoPlayer's HttpURLConnection follows the JVM proxy properties: they point at the local
     * inbound while [XrayVpnService.isRunning], and are cleared otherwise. Called before each
     * media source is built.
     */
    fun syncSystemProxyForExoPlayer() {
        for (scheme in listOf("http", "https")) {
            if (XrayVpnService.isRunning) {
                System.setProperty("$scheme.proxyHost", HOST)
                System.setProperty("$scheme.proxyPort", PORT.toString())
            } else {
                System.clearProperty("$scheme.proxyHost")
                System.clearProperty("$scheme.proxyPort")
            }
        }
    }
}
