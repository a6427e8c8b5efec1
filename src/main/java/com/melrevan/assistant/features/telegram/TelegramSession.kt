package com.melrevan.assistant.features.telegram

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import org.json.JSONTokener

internal object TelegramSession {

    private var webView: WebView? = null
    private var started = false

    // Set when the page has finished loading or reloading, and with it its scripts and root
    // scope; calls made before that are retried until it becomes true.
    @Volatile
    private var pageReady = false
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun ensureStarted(context: Context) {
        if (started) return
        // The flag is set before the WebView is built and never cleared, so the process keeps one
        // WebView and one page load.
        started = true

        CookieManager.getInstance().setAcceptCookie(true)
        // The application context lets the WebView outlive any activity it is attached to.
        val wv = WebView(context.applicationContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Turn console arguments into plain strings so errors and objects
                    // are readable in the mirrored console output.
                    view.evaluateJavascript("(function(){\n" +
                        "    try {\n" +
                        "        function describe(arg) {\n" +
                        "            if (arg && typeof arg === 'object' && arg.name && arg.message !== undefined) {\n" +
                        "                return (arg.name || 'Error') + ': ' + arg.message + (arg.stack ? ' | stack: ' + arg.stack : '');\n" +
                        "            }\n" +
                        "            if (arg && typeof arg === 'object') {\n" +
                        "                try { return JSON.stringify(arg); } catch (e) { return String(arg); }\n" +
                        "            }\n" +
                        "            return String(arg);\n" +
                        "        }\n" +
                        "        ['log', 'warn', 'error'].forEach(function(level){\n" +
                        "            var original = console[level];\n" +
                        "            console[level] = function(){\n" +
                        "                var args = Array.prototype.slice.call(arguments).map(describe);\n" +
                        "                original.apply(console, args);\n" +
                        "            };\n" +
                        "        });\n" +
                        "    } catch (e) {}\n" +
                        "})();", null)
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    pageReady = true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Only audio capture is granted, and only to the Telegram page itself; if a
                    // request also asks for video, only its audio part is granted. Any other site
                    // the WebView was led to is denied.
                    val audioResources = request.resources.filter {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    }.toTypedArray()
                    if (audioResources.isNotEmpty() && request.origin.scheme == "https" &&
                        request.origin.host == "web.telegram.org") {
                        request.grant(audioResources)
                    } else {
                        request.deny()
                    }
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    Log.d(
                        "TelegramWebConsole",
                        "[${consoleMessage.messageLevel()}] ${consoleMessage.message()} " +
                            "(${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
                    )
                    // Returning true marks the message as handled, so only this log entry is
                    // written for it.
                    return true
                }
            }
        }
        webView = wv
        wv.loadUrl("https://web.telegram.org/k/")
    }

    fun attachTo(context: Context, container: ViewGroup) {
        ensureStarted(context)
        val wv = webView ?: return
        val currentParent = wv.parent as? ViewGroup
        // If it is already in this container, it stays where it is and is not removed and added
        // again.
        if (currentParent === container) return
        // A view can have only one parent, so it must leave the old container first.
        currentParent?.removeView(wv)
        // Index 0 puts the WebView beneath any other children of the container.
        container.addView(wv, 0, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    fun reload() {
        val wv = webView ?: return
        // This is cleared first so calls made during the reload wait for the reloaded page.
        pageReady = false
        wv.reload()
    }

    // Reports whether an account is logged in, along with the raw script result.
    fun checkLoggedIn(onResult: (Boolean, String) -> Unit) {
        val wv = webView
        if (wv == null || !pageReady) {
            // Retries every 500 ms with no limit until a WebView exists and the page is marked
            // ready.
            mainHandler.postDelayed({ checkLoggedIn(onResult) }, 500)
            return
        }
        // window.rootScope.myId is set once an account is authenticated.
        wv.evaluateJavascript(
            "(function(){try{return !!(window.rootScope && window.rootScope.myId);}catch(e){return false;}})()"
        ) { raw -> onResult(raw == "true", raw) }
    }

    fun debugRootScopeState(onResult: (JSONObject?) -> Unit) {
        evalSync("""
            (function(){
                var rs = window.rootScope;
                return {
                    hasRootScope: !!rs,
                    rootScopeKeys: rs ? Object.keys(rs).slice(0, 25) : [],
                    hasManagers: !!(rs && rs.managers),
                    managerKeys: (rs && rs.managers) ? Object.keys(rs.managers).slice(0, 25) : [],
                    myIdType: rs ? typeof rs.myId : 'n/a',
                    myId: rs ? rs.myId : null,
                    href: location.href,
                    title: document.title
                };
            })()
        """.trimIndent(), onResult)
    }

    // Runs a synchronous expression and returns its result as a JSON-serialized object,
    // without the polling that eval() uses.
    fun evalSync(expression: String, onResult: (JSONObject?) -> Unit) {
        val wv = webView
        if (wv == null || !pageReady) {
            mainHandler.postDelayed({ evalSync(expression, onResult) }, 500)
            return
        }
        // A thrown error still returns an object, {error: "..."}, so the caller can tell it from
        // no result at all.
        val wrapped = "(function(){ try { return JSON.stringify($expression); } " +
            "catch(e) { return JSON.stringify({error: String(e)}); } })()"
        wv.evaluateJavascript(wrapped) { raw -> onResult(unwrap(raw)) }
    }

    // Runs an async JS expression inside the Telegram Web session. The work is started
    // without waiting on it, and its result is then polled from a page-global slot.
    fun eval(expression: String, onResult: (JSONObject?) -> Unit) {
        val wv = webView
        if (wv == null || !pageReady) {
            // Not ready yet; retry shortly.
            mainHandler.postDelayed({ eval(expression, onResult) }, 500)
            return
        }

        // Each call gets its own page-global slot named from nanoTime, so overlapping eval calls
        // never read each other's result.
        val slot = "__tgEval_${System.nanoTime()}"
        val kickoff = """
            (function(){
                window.$slot = null;
                (async function(){
                    try {
                        var result = await ($expression);
                        window.$slot = { ok: true, result: result };
                    } catch (e) {
                        window.$slot = { ok: false, error: String(e) };
                    }
                })();
                return true;
            })();
        """.trimIndent()

        // The kickoff returns at once; its result is ignored and the outcome comes only through
        // the slot.
        wv.evaluateJavascript(kickoff, null)
        // Thirty polls 500 ms apart give the async work about 15 seconds; after that onResult
        // receives null even if the work later finishes.
        pollSlot(wv, slot, onResult, attemptsLeft = 30)
    }

    private fun pollSlot(wv: WebView, slot: String, onResult: (JSONObject?) -> Unit, attemptsLeft: Int) {
        if (attemptsLeft <= 0) {
            onResult(null)
            return
        }
        // A found slot is deleted as it is read, so each result is delivered once and no globals
        // are left behind.
        val check = """
            (function(){
                try {
                    var s = window.$slot;
                    if (s) { delete window.$slot; return JSON.stringify(s); }
                    return null;
                } catch (e) {
                    return JSON.stringify({ ok: false, error: String(e) });
                }
            })()
        """.trimIndent()

        wv.evaluateJavascript(check) { raw ->
            if (raw == null || raw == "null") {
                // A JS null comes back as the text "null", meaning the slot is still empty, so the
                // next poll uses one attempt fewer.
                mainHandler.postDelayed({ pollSlot(wv, slot, onResult, attemptsLeft - 1) }, 500)
            } else {
                onResult(unwrap(raw))
            }
        }
    }

    private fun unwrap(raw: String?): JSONObject? {
        return try {
            // evaluateJavascript returns a JSON-encoded string value, so it comes back
            // wrapped in quotes with escaping that must be undone before it can be parsed.
            if (raw == null || raw == "null") return null
            // The raw value is JSON text of a JS string; for example "{\"ok\":true}" with its
            // outer quotes becomes {"ok":true}. A result that is not a string, such as true,
            // yields null.
            val unwrapped = JSONTokener(raw).nextValue() as? String ?: return null
            if (unwrapped.isBlank()) null else JSONObject(unwrapped)
        } catch (_: Throwable) {
            null
        }
    }

    // Turns a peer id into a JS expression that yields it as a number.
    private fun peerExpression(peerId: String): String = "Number(${JSONObject.quote(peerId)})"

    // Sends base64-encoded OGG audio to a peer as a voice message.
    fun sendVoiceMessage(peerId: String, base64Ogg: String, durationSeconds: Int, onResult: (JSONObject?) -> Unit) {
        // Quoting turns the text into a JS string literal, so quotes and newlines in it cannot end
        // the script early.
        val encoded = JSONObject.quote(base64Ogg)
        val peer = peerExpression(peerId)
        val body = """
            (async function(){
                var binary = atob($encoded);
                var bytes = new Uint8Array(binary.length);
                for (var i = 0; i < binary.length; i++) bytes[i] = binary.charCodeAt(i);
                var blob = new Blob([bytes], { type: 'audio/ogg' });
                await window.rootScope.managers.appMessagesManager.sendFile({
                    peerId: $peer,
                    file: blob,
                    isVoiceMessage: true,
                    duration: $durationSeconds
                });
                return { success: true };
            })()
        """.trimIndent()
        eval(body, onResult)
    }

    // Sends a plain text message to a peer through the logged-in Web session.
    fun sendTextMessage(peerId: String, text: String, onResult: (JSONObject?) -> Unit) {
        val encoded = JSONObject.quote(text)
        val peer = peerExpression(peerId)
        val body = """
            (async function(){
                await window.rootScope.managers.appMessagesManager.sendText({ peerId: $peer, text: $encoded });
                return { success: true };
            })()
        """.trimIndent()
        eval(body, onResult)
    }

    // Opens the chat, scrolls to the bottom and clicks the reply-markup button whose
    // visible text matches, retrying a few times while it may still be rendering.
    fun clickCallbackButton(peerId: String, buttonText: String, onResult: (JSONObject?) -> Unit) {
        val encoded = JSONObject.quote(buttonText)
        val peer = peerExpression(peerId)
        // Button text must match exactly after trimming. Six checks 500 ms apart allow about 3
        // seconds for the button to render.
        val body = """
            (async function(){
                function wait(ms) { return new Promise(function(r){ setTimeout(r, ms); }); }
                var wanted = $encoded;
                try { await window.appImManager.setInnerPeer({ peerId: $peer }); } catch (e) {}
                await wait(400);
                var scrollTargets = Array.prototype.slice.call(document.querySelectorAll('.bubbles, .scrollable, [class*="messages-container"]'));
                scrollTargets.forEach(function(el){ try { el.scrollTop = el.scrollHeight; } catch(e) {} });
                window.scrollTo(0, document.body.scrollHeight);

                var target = null;
                for (var attempt = 0; attempt < 6; attempt++) {
                    var buttons = Array.prototype.slice.call(document.querySelectorAll('.reply-markup-button'));
                    target = buttons.find(function(b){ return (b.textContent || '').trim() === wanted; });
                    if (target) break;
                    await wait(500);
                    scrollTargets.forEach(function(el){ try { el.scrollTop = el.scrollHeight; } catch(e) {} });
                }
                if (!target) {
                    return { found: false };
                }
                target.click();
                return { found: true };
            })()
        """.trimIndent()
        eval(body, onResult)
    }
}
