package com.melrevan.assistant.features.youtube

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Loads a page in an invisible WebView and returns the raw initial data
 * YouTube embeds for the page, together with any continuation batches the
 * extraction script fetched from inside the loaded page.
 */
class YoutubeWebScraper(private val context: Context) {

    /**
     * This is the WebView from the latest fetchInitialData call, or null after destroy().
     */
    private var webView: WebView? = null
    // The AndroidBridge callback comes from a separate (JavaScriptInterface) thread,
    // not the main thread, so it has to be explicitly posted back before
    // touching Android UI APIs like destroying the WebView.
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * jsError holds "timeout", a "parse-failed: …" message, or the exception text from the script.
     * When it is set, the other fields stay empty.
     */
    data class ScrapeResult(
        val finalUrl: String?,
        val pageTitle: String?,
        val hasInitialData: Boolean,
        val topLevelKeys: List<String>,
        val data: JSONObject?,
        // Extra result batches fetched by the extraction script through
        // continuation requests made from inside the loaded page. Empty if
        // there was no continuation token or no request came back ok.
        val continuationBatches: List<JSONObject>,
        val jsError: String?,
        // Short summary of what happened while fetching continuationBatches;
        // null if the script never got to that step.
        val continuationDebug: String? = null,
    )

    private companion object {
        /**
         * Reads ytInitialData, follows up to five continuation tokens through the
         * page's own browse endpoint and hands everything back via AndroidBridge.
         */
        const val EXTRACTION_SCRIPT = """
            (async function(){
                function findContinuation(node) {
                    if (Array.isArray(node)) {
                        for (var i = 0; i < node.length; i++) {
                            var r = findContinuation(node[i]);
                            if (r) return r;
                        }
                        return null;
                    }
                    if (node && typeof node === 'object') {
                        if (node.continuationItemRenderer) {
                            var ce = node.continuationItemRenderer.continuationEndpoint;
                            if (ce && ce.continuationCommand && ce.continuationCommand.token) {
                                // clickTrackingParams always sits right next to the token in
                                // every sample seen so far — the real page's own continuation
                                // requests very likely send it too; a first attempt without
                                // it got a generic 500 back with no more specific detail.
                                return { token: ce.continuationCommand.token, clickTrackingParams: ce.clickTrackingParams || null };
                            }
                        }
                        for (var k in node) {
                            var r = findContinuation(node[k]);
                            if (r) return r;
                        }
                    }
                    return null;
                }
                try {
                    if (!window.ytInitialData) {
                        window.AndroidBridge.deliver(JSON.stringify({
                            hasData: false, title: document.title || null, href: location.href || null, keys: []
                        }));
                        return;
                    }
                    var apiKey = (window.ytcfg && window.ytcfg.get) ? window.ytcfg.get('INNERTUBE_API_KEY') : null;
                    var apiContext = (window.ytcfg && window.ytcfg.get) ? window.ytcfg.get('INNERTUBE_CONTEXT') : null;
                    // A real page's own internal requests always carry these too — a first
                    // attempt without them got a 500 back from YouTube's own server, which
                    // reads as a request the server couldn't fully process rather than a
                    // clean permission rejection (that would normally be 401/403).
                    var visitorData = (window.ytcfg && window.ytcfg.get) ? window.ytcfg.get('VISITOR_DATA') : null;
                    var clientName = (window.ytcfg && window.ytcfg.get) ? window.ytcfg.get('INNERTUBE_CLIENT_NAME') : null;
                    var clientVersion = (window.ytcfg && window.ytcfg.get) ? window.ytcfg.get('INNERTUBE_CLIENT_VERSION') : null;
                    var batches = [];
                    var continuation = findContinuation(window.ytInitialData);
                    var initialTokenFound = !!continuation;
                    var rounds = 0;
                    var httpStatuses = [];
                    var fetchErrorMsg = null;
                    var errorBodySample = null;
                    while (continuation && apiKey && apiContext && rounds < 5) {
                        rounds++;
                        try {
                            var fetchHeaders = { 'Content-Type': 'application/json' };
                            if (visitorData) fetchHeaders['X-Goog-Visitor-Id'] = visitorData;
                            if (clientName) fetchHeaders['X-Youtube-Client-Name'] = clientName;
                            if (clientVersion) fetchHeaders['X-Youtube-Client-Version'] = clientVersion;
                            var requestContext = apiContext;
                            if (continuation.clickTrackingParams) {
                                requestContext = Object.assign({}, apiContext, {
                                    clickTracking: { clickTrackingParams: continuation.clickTrackingParams }
                                });
                            }
                            var resp = await fetch('/youtubei/v1/browse?key=' + apiKey, {
                                method: 'POST',
                                headers: fetchHeaders,
                                body: JSON.stringify({ context: requestContext, continuation: continuation.token })
                            });
                            httpStatuses.push(resp.status);
                            if (!resp.ok) {
                                errorBodySample = (await resp.text()).slice(0, 300);
                                break;
                            }
                            var respJson = await resp.json();
                            batches.push(respJson);
                            continuation = findContinuation(respJson);
                        } catch (fetchErr) {
                            fetchErrorMsg = String(fetchErr);
                            break;
                        }
                    }
                    var debugMsg = 'token=' + (initialTokenFound ? 'найден' : 'нет')
                        + ', apiKey=' + (apiKey ? 'есть' : 'нет')
                        + ', context=' + (apiContext ? 'есть' : 'нет')
                        + ', visitorData=' + (visitorData ? 'есть' : 'нет')
                        + ', clientName=' + (clientName || 'нет')
                        + ', clientVersion=' + (clientVersion || 'нет')
                        + ', раундов=' + rounds
                        + ', статусы=' + JSON.stringify(httpStatuses)
                        + (fetchErrorMsg ? (', ошибка=' + fetchErrorMsg) : '')
                        + (errorBodySample ? (', тело_ответа=' + errorBodySample) : '');
                    window.AndroidBridge.deliver(JSON.stringify({
                        hasData: true,
                        title: document.title || null,
                        href: location.href || null,
                        keys: Object.keys(window.ytInitialData),
                        data: window.ytInitialData,
                        continuationBatches: batches,
                        debug: debugMsg
                    }));
                } catch (e) {
                    window.AndroidBridge.deliver(JSON.stringify({ error: String(e) }));
                }
            })();
        """
    }

    /**
     * Call on the main thread, since it builds a WebView and attaches it to the container.
     * onResult runs once, on the main looper: with the script's result, or with a "timeout" result
     * 25 seconds after the call if no result arrived first.
     */
    fun fetchInitialData(
        url: String,
        container: ViewGroup,
        onResult: (ScrapeResult) -> Unit,
    ) {
        // Only one WebView is kept at a time. The previous one is detached and destroyed first. A
        // timeout queued by an earlier call stays pending, but it only reaches that earlier call's
        // own onResult, and only if that call had not delivered yet.
        destroy()
        // Let the page use its cookies, third-party ones included.
        CookieManager.getInstance().setAcceptCookie(true)

        // The script result and the timeout race each other, and onPageFinished can fire more than
        // once, so several script runs may report. Only the first report wins. Every path reaches
        // here through mainHandler, so this flag is only touched on the main looper.
        var delivered = false
        fun deliverOnce(result: ScrapeResult) {
            if (delivered) return
            delivered = true
            onResult(result)
        }

        val wv = WebView(context)
        // The extraction script reads ytInitialData and ytcfg, which the page's own scripts set
        // up, so JavaScript has to be on. DOM storage is turned on for those page scripts.
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        // This per-WebView setting needs the instance, so it can only be applied after the WebView
        // is created.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        // Invisible but still attached, so the page loads and runs its scripts.
        wv.visibility = View.INVISIBLE
        // A JavaScript interface only becomes visible to pages loaded after it is added, so this
        // must happen before loadUrl.
        wv.addJavascriptInterface(
            ResultBridge(mainHandler) { jsonString ->
                deliverOnce(parseBridgeJson(jsonString))
            },
            "AndroidBridge",
        )
        wv.webViewClient =
            object : WebViewClient() {
                override fun onPageFinished(
                    view: WebView,
                    finishedUrl: String?,
                ) {
                    // Give the page's own scripts a moment before extracting.
                    mainHandler.postDelayed(
                        {
                            // The walk finds the first continuation token, depth-first, in array
                            // and key order. The loop follows at most 5 tokens, and only while an
                            // API key and context exist. It stops at the first non-ok status,
                            // keeping up to 300 characters of that body, or at a thrown fetch
                            // error, or when a response has no further token. For example, a 500
                            // on the second round leaves one batch and statuses [200,500].
                            // The async function returns a promise, so nothing useful comes back
                            // here. The result arrives only through AndroidBridge.deliver.
                            view.evaluateJavascript(EXTRACTION_SCRIPT, null)
                        },
                        1500L,
                    )
                }
            }

        // Safety net: if the page itself never calls AndroidBridge.deliver
        // (e.g. errors/redirects), still report back instead of waiting
        // forever for a callback that might never arrive.
        mainHandler.postDelayed({
            // The timeout report carries "timeout" in jsError, with every other field empty. It is
            // ignored if a script result was delivered first.
            deliverOnce(
                ScrapeResult(null, null, false, emptyList(), null, emptyList(), "timeout"),
            )
        }, 25000L)

        webView = wv
        // Fills the container, in both width and height.
        container.addView(wv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        wv.loadUrl(url)
    }

    private fun parseBridgeJson(jsonString: String): ScrapeResult =
        try {
            val outer = JSONObject(jsonString)
            // optString gives "" for a missing key, so a blank or absent "error" counts as no
            // error.
            val error = outer.optString("error").ifBlank { null }
            if (error != null) {
                ScrapeResult(null, null, false, emptyList(), null, emptyList(), error)
            } else {
                // With no "keys" array, topLevelKeys is an empty list rather than a failure.
                val keysArr = outer.optJSONArray("keys")
                val keys =
                    buildList {
                        if (keysArr != null) {
                            for (i in 0 until keysArr.length()) add(keysArr.getString(i))
                        }
                    }
                val batchesArr = outer.optJSONArray("continuationBatches")
                val batches =
                    buildList {
                        if (batchesArr != null) {
                            for (i in 0 until batchesArr.length()) {
                                // Entries that are not JSON objects are dropped, so the list can
                                // be shorter than the array the script sent.
                                batchesArr.optJSONObject(i)?.let { add(it) }
                            }
                        }
                    }
                ScrapeResult(
                    finalUrl = outer.optString("href").takeIf { it.isNotBlank() && !outer.isNull("href") },
                    pageTitle = outer.optString("title").takeIf { it.isNotBlank() && !outer.isNull("title") },
                    hasInitialData = outer.optBoolean("hasData"),
                    topLevelKeys = keys,
                    data = outer.optJSONObject("data"),
                    continuationBatches = batches,
                    jsError = null,
                    continuationDebug = outer.optString("debug").takeIf { it.isNotBlank() },
                )
            }
        } catch (t: Throwable) {
            // Any failure while parsing, including malformed JSON, becomes a result with jsError
            // starting "parse-failed: ". No exception reaches onResult's caller.
            ScrapeResult(null, null, false, emptyList(), null, emptyList(), "parse-failed: ${t.message}")
        }

    /**
     * Calling this with no WebView does nothing. The view is detached from its parent before
     * destroy(). Clearing the field lets the next fetchInitialData start fresh.
     */
    fun destroy() {
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webView = null
    }

    /**
     * Separate class so the WebView can find the @JavascriptInterface
     * method on it.
     */
    private class ResultBridge(
        private val mainHandler: Handler,
        private val deliver: (String) -> Unit,
    ) {
        /**
         * This method is called on a WebView background thread, not the main thread.
         */
        @JavascriptInterface
        fun deliver(jsonString: String) {
            // Posting keeps deliverOnce and its flag on the main looper, the same thread the
            // timeout runs on.
            mainHandler.post { deliver.invoke(jsonString) }
        }
    }
}
