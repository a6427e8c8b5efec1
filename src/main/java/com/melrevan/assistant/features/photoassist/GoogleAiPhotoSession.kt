/*
 * Automates the web search page's AI mode in a WebView to get a text answer, optionally about a
 * photo. describePhoto and askText both go through ask, which builds a fresh WebView and waits for
 * its first page load plus a fixed delay. runQuery then injects one script that fills in and
 * submits the prompt and stores the outcome on a uniquely named window property. pollSlot reads
 * that property once a second on the main thread until it appears or its attempts run out, and
 * unwrap turns the returned JSON into a Result. lastView keeps the newest WebView, whose page
 * sharePageHtml can save and share, and each new query destroys the previous one.
 */
package com.melrevan.assistant.features.photoassist

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Drives Google's AI Mode (https://www.google.com/search?q=&udm=50) in a
 * WebView: optionally attaches a photo, submits a prompt and reads the
 * answer text back out of the page.
 */
object GoogleAiPhotoSession {

    private const val AI_MODE_URL = "https://www.google.com/search?q=&udm=50"
    /**
     * Extra wait after the first onPageFinished before runQuery injects its script; the script
     * then does its own polling for the page text to settle.
     */
    private const val PAGE_SETTLE_DELAY_MS = 1500L

    /**
     * Every delayed step (starting the query, each poll) is posted here, so all WebView calls in
     * this object run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The most recently created WebView, so [sharePageHtml] can dump its
     *  current page after the fact. */
    private var lastView: WebView? = null

    /**
     * Dumps the last WebView's page HTML (with `[data-thread-id]` elements
     * removed), saves it as a .txt file in the app's cache, and opens the
     * system share sheet for it. [onDone] gets `false` if there is no page
     * or no HTML to share.
     */
    fun sharePageHtml(context: Context, onDone: (success: Boolean) -> Unit) {
        // Null until ask has run at least once, so sharing before any query reports false straight
        // away.
        val view = lastView ?: run {
            onDone(false)
            return
        }
        // Works on a clone of the body, so the live page the query may still be reading is not
        // changed. It returns the clone's innerHTML as a JS string.
        val script = """
            (function(){
                var clone = document.body.cloneNode(true);
                var threads = clone.querySelectorAll('[data-thread-id]');
                for (var i = 0; i < threads.length; i++) {
                    threads[i].parentNode && threads[i].parentNode.removeChild(threads[i]);
                }
                return clone.innerHTML;
            })()
        """.trimIndent()
        view.evaluateJavascript(script) { raw ->
            val html: String? = runCatching {
                // evaluateJavascript hands back the result JSON-encoded, so a returned string
                // arrives quoted and escaped; the tokener decodes it once, and a JS null arrives
                // as the text "null".
                if (raw == null || raw == "null") null else JSONTokener(raw).nextValue() as? String
            }.getOrNull()
            // A missing, non-string or whitespace-only result all end here as false, and no file
            // is written.
            if (html.isNullOrBlank()) {
                onDone(false)
                return@evaluateJavascript
            }
            // mkdirs does nothing if the folder already exists. The same file name is used on
            // every call, so each share overwrites the previous dump.
            val dir = File(context.cacheDir, "debug").apply { mkdirs() }
            val file = File(dir, "google_ai_page.txt")
            // Keeps only the first 300,000 characters, so a huge page cannot produce an unbounded
            // file.
            file.writeText(html.take(300_000))
            // getUriForFile throws IllegalArgumentException if no FileProvider with this authority
            // is configured to cover the cache "debug" folder.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the app picked in the chooser read this content URI without holding any
                // storage permission of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(share, "Поделиться кодом страницы"))
            // Reports success once the chooser is launched, not once anything has actually been
            // shared.
            onDone(true)
        }
    }

    /**
     * ok tells which field to use. On success text holds the answer, at most 4000 characters. On
     * failure error is "timeout" or "parse_failed" from the Kotlin side, or a JS-side reason such
     * as "no_file_input_found", "no_query_box_found" or an exception message.
     */
    data class Result(val ok: Boolean, val text: String?, val error: String?)

    /** Attaches [photoFile] to the query, asks [prompt] about it and reports
     *  the answer (or the failure) through [onResult]. */
    fun describePhoto(
        context: Context,
        revealIn: ViewGroup?,
        photoFile: File,
        prompt: String,
        onResult: (Result) -> Unit
    ) {
        /**
         * With a non-null photo, ask reads and encodes the file, and runQuery adds the attach
         * steps to the script.
         */
        ask(context, revealIn, photoFile, prompt, onResult)
    }

    /** Asks [prompt] without attaching anything. */
    fun askText(
        context: Context,
        revealIn: ViewGroup?,
        prompt: String,
        onResult: (Result) -> Unit
    ) {
        // A null photo makes runQuery leave the attach block empty, so the script goes straight
        // from the settled baseline to typing the prompt.
        ask(context, revealIn, null, prompt, onResult)
    }

    /** Opens AI Mode in a fresh WebView and runs the query once the page has
     *  finished loading. If [revealIn] is non-null, the WebView is shown
     *  inside it, replacing its current children. */
    private fun ask(
        context: Context,
        revealIn: ViewGroup?,
        photoFile: File?,
        prompt: String,
        onResult: (Result) -> Unit
    ) {
        // Reads the whole file into memory. NO_WRAP leaves out line breaks, which matters because
        // the result is pasted into a double-quoted JS string literal, where a raw newline would
        // be a syntax error.
        val base64 = photoFile?.readBytes()?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        CookieManager.getInstance().setAcceptCookie(true)

        // Built on the application context, so the WebView holds no reference to an Activity the
        // caller may have passed in.
        val view = WebView(context.applicationContext)
        // Every new query replaces the page that [sharePageHtml] will dump. The replaced WebView
        // is destroyed, so its page stops running.
        lastView?.destroy()
        lastView = view
        // JavaScript must be on both for the page itself and for the scripts injected through
        // evaluateJavascript. DOM storage is on for the page's own localStorage use.
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // Third-party cookie acceptance is set per WebView, so it has to be applied to each new
        // view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)

        // Without a container the WebView is never attached to a window and the whole query runs
        // unseen.
        if (revealIn != null) {
            revealIn.removeAllViews()
            revealIn.addView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
        // Local to this call and captured by the client below, so each WebView has its own flag.
        var queryStarted = false

        view.webViewClient = object : WebViewClient() {
            // onPageFinished can fire more than once per view, for example after redirects or
            // later navigations. The flag makes sure the query script is injected only once,
            // PAGE_SETTLE_DELAY_MS after the first finish.
            override fun onPageFinished(webView: WebView, url: String?) {
                super.onPageFinished(webView, url)
                // Only the first finished page load starts the query.
                if (queryStarted) return
                queryStarted = true
                mainHandler.postDelayed(
                    { runQuery(webView, base64, prompt, onResult) },
                    PAGE_SETTLE_DELAY_MS
                )
            }
        }
        // Starts the chain: page load, then onPageFinished, then the delayed runQuery, then
        // pollSlot until a Result is delivered.
        view.loadUrl(AI_MODE_URL)
    }

    /**
     * Injects the query script without waiting for it, then hands off to pollSlot, which is the
     * only way the script's outcome reaches onResult.
     */
    private fun runQuery(
        view: WebView,
        base64Photo: String?,
        prompt: String,
        onResult: (Result) -> Unit
    ) {
        // The JS result is stored on a uniquely named `window` slot and polled
        // for, since the answer arrives asynchronously.
        val slotName = "__aiPhoto_${System.nanoTime()}"
        // quote returns a double-quoted, escaped literal that is valid in JS, so it is pasted in
        // without added quotes. For example, He said "hi" becomes "He said \"hi\"". The same
        // literal is used for typing the prompt and for later stripping it from the answer.
        val escapedPrompt = JSONObject.quote(prompt)

        // Spliced into the body of the async function in js below, so its await, its wait helper
        // and its early return all belong to that function. An early return there happens only
        // after the slot has been set, so pollSlot still gets a result.
        val attachJsBlock = if (base64Photo != null) """
                // Build a real File from the base64 photo — no data: URL fetch (can be
                // CSP-blocked on some pages), plain atob/Uint8Array instead.
                var byteChars = atob("$base64Photo");
                var byteNumbers = new Array(byteChars.length);
                for (var i = 0; i < byteChars.length; i++) byteNumbers[i] = byteChars.charCodeAt(i);
                var file = new File([new Uint8Array(byteNumbers)], 'photo.jpg', { type: 'image/jpeg' });

                // Find the image-attach <input type=file>. AI Mode may only render it after
                // clicking the attach button first — confirmed real via a saved live page:
                // aria-label="Добавить файлы и инструменты" ("Add files and tools") — so that
                // exact phrase is tried first, ahead of the earlier generic keyword guesses.
                var fileInput = document.querySelector('input[type=file]');
                if (!fileInput) {
                    var candidates = Array.prototype.slice.call(document.querySelectorAll('[aria-label]'))
                        .filter(function(el){
                            var label = (el.getAttribute('aria-label') || '').toLowerCase();
                            return ['файлы и инструмент','upload','photo','image','camera','фото','изображен','загруз','камера','файл']
                                .some(function(k){ return label.indexOf(k) !== -1; });
                        });
                    if (candidates.length > 0) {
                        candidates[0].click();
                        await wait(500);
                        fileInput = document.querySelector('input[type=file]');
                    }
                }
                if (!fileInput) {
                    window.$slotName = { ok: false, error: 'no_file_input_found' };
                    return;
                }

                var dataTransfer = new DataTransfer();
                dataTransfer.items.add(file);
                fileInput.files = dataTransfer.files;
                fileInput.dispatchEvent(new Event('change', { bubbles: true }));
                await wait(1800);
            """
        else ""

        // The outer function sets the slot to null, starts the async work and returns true at
        // once, which is why the evaluateJavascript callback is null. Every path of the async body
        // ends by assigning an object with ok to the slot. The answer is found as the part of body
        // text after the longest prefix shared with the pre-question baseline. For example, before
        // "abcX" and after "abcYZ" share 3 characters, giving "YZ". If that is empty, the first
        // 4000 characters of the whole page are used instead.
        val js = """
            (function(){
                window.$slotName = null;
                (async function(){
                    function wait(ms) { return new Promise(function(r){ setTimeout(r, ms); }); }
                    try {
                        // Close the "История режима ИИ" (AI Mode history) sidebar if it's open —
                        // confirmed real via a shared page dump: when open, it fills the DOM with
                        // one entry per *past* conversation (`[data-thread-id]`), which can (a)
                        // add a brand-new entry partway through a request that the before/after
                        // text diff below would misread as part of "the answer", and (b) on its
                        // own already consumed the entire debug-share capture budget before ever
                        // reaching the real chat content. Closing it up front avoids both.
                        var closeSidebarBtn = document.querySelector('[aria-label="Закрыть боковую панель"]');
                        if (closeSidebarBtn) {
                            closeSidebarBtn.click();
                            await wait(500);
                        }

                        // Google Search/AI Mode is a heavy client-rendered page — reported live
                        // that a short fixed delay after onPageFinished caught it mid-render, so
                        // content that only finished appearing AFTER that point (tab labels, the
                        // AI's own idle greeting) got misread as "the answer" by the diff below.
                        // Poll instead: wait until body text stops growing for one whole tick
                        // before treating it as the true, fully-rendered baseline.
                        var lastLen = -1;
                        for (var settle = 0; settle < 20; settle++) {
                            await wait(500);
                            var curLen = document.body.innerText.length;
                            if (curLen === lastLen && curLen > 0) break;
                            lastLen = curLen;
                        }
                        var beforeText = document.body.innerText;

                        $attachJsBlock

                        // Find the query box and submit the prompt. The exact placeholder text
                        // ("Задайте вопрос") is confirmed real — the user saved a real AI Mode
                        // page and it was found directly in the markup — so it's tried first,
                        // ahead of the generic fallback (the page can have a *second* textarea,
                        // "Предоставьте дополнительную информацию", for follow-up questions
                        // after an answer already exists — plain `querySelector('textarea')`
                        // could match either one depending on page state). Reports which
                        // element was actually used as a debug prefix on the final result.
                        var box = document.querySelector('textarea[placeholder="Задайте вопрос"]') ||
                            document.querySelector('textarea') ||
                            document.querySelector('[contenteditable="true"]');
                        if (!box) {
                            window.$slotName = { ok: false, error: 'no_query_box_found' };
                            return;
                        }
                        var boxInfo = box.tagName +
                            (box.getAttribute('aria-label') ? ' aria=' + box.getAttribute('aria-label') : '') +
                            (box.getAttribute('placeholder') ? ' placeholder=' + box.getAttribute('placeholder') : '') +
                            (box.getAttribute('name') ? ' name=' + box.getAttribute('name') : '');
                        box.focus();
                        if (box.tagName === 'TEXTAREA') {
                            // Plain "box.value = ..." is silently ignored/reverted by React (and
                            // similar frameworks) — Google's page is exactly that kind of app.
                            // Setting through the native prototype setter, then dispatching
                            // 'input', is the standard workaround: it bypasses React's own
                            // value-tracking wrapper around the element so the framework's
                            // change handler actually fires and sees the new text.
                            var nativeSetter = Object.getOwnPropertyDescriptor(window.HTMLTextAreaElement.prototype, 'value').set;
                            nativeSetter.call(box, $escapedPrompt);
                            box.dispatchEvent(new Event('input', { bubbles: true }));
                        } else {
                            document.execCommand('insertText', false, $escapedPrompt);
                        }
                        await wait(300);

                        // Submit: dispatch a *fully-formed* Enter keydown (explicit keyCode/
                        // which/code — some frameworks check those numeric legacy properties
                        // directly rather than just `key`, and the constructor doesn't always
                        // fill them in), AND separately click the real send button as a
                        // fallback, in case Enter alone isn't wired to anything — reported live
                        // that a first attempt typed correctly but never actually sent the
                        // question. `data-xid="input-plate-send-button"` is confirmed real (same
                        // saved page) — tried first, ahead of the generic aria-label guess,
                        // specifically because there's a SECOND, separate "Отправить"-labelled
                        // button right next to it (`input-plate-voice-send-button`, for voice
                        // input) that a plain aria-label text match can't tell apart from this
                        // one.
                        var enterEvent = new KeyboardEvent('keydown', {
                            key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true, cancelable: true
                        });
                        box.dispatchEvent(enterEvent);
                        await wait(300);
                        var submitBtn = document.querySelector('[data-xid="input-plate-send-button"]') ||
                            document.querySelector('button[type=submit]') ||
                            Array.prototype.slice.call(document.querySelectorAll('[aria-label]'))
                                .filter(function(el){
                                    var label = (el.getAttribute('aria-label') || '').toLowerCase();
                                    return ['search','submit','send','искать','поиск','отправ','спросить']
                                        .some(function(k){ return label.indexOf(k) !== -1; });
                                })[0];
                        if (submitBtn) submitBtn.click();
                        var boxInfoFull = boxInfo + '; submitBtn=' + (submitBtn ? (submitBtn.tagName + ' ' + (submitBtn.getAttribute('aria-label') || '')) : 'none');

                        // Wait for the page's visible text to actually start growing (the AI's
                        // answer streaming in) rather than a fixed guess, up to ~20s.
                        var beforeLen = document.body.innerText.length;
                        for (var attempt = 0; attempt < 20; attempt++) {
                            await wait(1000);
                            if (document.body.innerText.length > beforeLen + 60) break;
                        }

                        // Reported live: a single fixed pause here wasn't enough — if the
                        // answer is still actively streaming in (a typing effect), the app
                        // would start reading and tear down the page before it actually
                        // finished, and it only looked "fixed" on questions Google happened to
                        // answer fast enough to land within that fixed window. Poll instead,
                        // the same "stops changing for two checks in a row" technique already
                        // used above for the pre-question baseline, up to ~16s more.
                        var settledLen = -1;
                        var settledStreak = 0;
                        for (var streamAttempt = 0; streamAttempt < 20; streamAttempt++) {
                            await wait(800);
                            var streamLen = document.body.innerText.length;
                            if (streamLen === settledLen) {
                                settledStreak++;
                                if (settledStreak >= 2) break;
                            } else {
                                settledStreak = 0;
                            }
                            settledLen = streamLen;
                        }

                        var afterText = document.body.innerText;
                        var i = 0;
                        var minLen = Math.min(beforeText.length, afterText.length);
                        while (i < minLen && beforeText.charAt(i) === afterText.charAt(i)) i++;
                        var newText = afterText.slice(i).trim();
                        if (!newText) newText = afterText.slice(0, 4000);

                        // The chat transcript echoes our own submitted prompt back as a
                        // "your message" bubble, which the before/after diff can't tell apart
                        // from the AI's real answer on its own — reported live: the app was
                        // reading the sent prompt back before/along with the actual response.
                        // No need to guess at a DOM selector for "the user's own message" vs
                        // "the AI's answer" bubble — we know the exact prompt text ourselves
                        // (we wrote it), so just remove every occurrence of it directly.
                        var promptText = $escapedPrompt;
                        newText = newText.split(promptText).join('').trim();

                        // Google's own transcript UI adds its own boilerplate captions around
                        // the exchange (e.g. a label on the image-attachment bubble, a
                        // "processing" status line) — reported live as extra noise read out
                        // alongside the real answer. These are Google's own fixed strings, not
                        // ours, so stripped by their known exact/partial text directly, same
                        // approach as the prompt strip above.
                        var uiNoisePhrases = ['Вы отправили изображение', 'обрабатывает ваш запрос', 'Обрабатывает ваш запрос'];
                        for (var n = 0; n < uiNoisePhrases.length; n++) {
                            newText = newText.split(uiNoisePhrases[n]).join('').trim();
                        }

                        // Debug prefix (which element/button was used) is no longer included
                        // in what actually gets read aloud — confirmed real and working as of
                        // versionCode 122, so it was pure noise ("Поле: TEXTAREA...",
                        // "submitBtn=...") for the user from here on. Still computed above in
                        // case it's needed again for a future live debugging round.
                        window.$slotName = { ok: true, text: newText.slice(0, 4000), debug: boxInfoFull };
                    } catch (e) {
                        window.$slotName = { ok: false, error: String(e) };
                    }
                })();
                return true;
            })();
        """.trimIndent()

        // Runs in the page that is loaded right now. The script reads document.body throughout, so
        // it expects that page to still be showing.
        view.evaluateJavascript(js, null)
        // 70 polls a second apart is about 70 s. The script's own worst case is about 49 s: a 10 s
        // baseline settle, 0.5 s for the sidebar, 2.3 s to attach, 0.6 s to type and submit, 20 s
        // for growth and 16 s for streaming. That leaves headroom for slow evaluateJavascript
        // round trips.
        pollSlot(view, slotName, onResult, attemptsLeft = 70)
    }

    /** Polls once a second until the JS sets the `window` slot named
     *  [slotName], or until [attemptsLeft] attempts run out. */
    private fun pollSlot(
        view: WebView,
        slotName: String,
        onResult: (Result) -> Unit,
        attemptsLeft: Int
    ) {
        // Counts down from the value passed by runQuery. For example, with 70, the 70th empty poll
        // schedules a call with 0, which reports timeout without running any more JS.
        if (attemptsLeft <= 0) {
            onResult(Result(ok = false, text = null, error = "timeout"))
            return
        }
        // Deletes the property as soon as it reads it, so a given result is handed out once. A
        // failure while reading is turned into an ok:false object instead of a null, so it ends
        // polling rather than counting as not ready.
        val check = """
            (function(){
                try {
                    var s = window.$slotName;
                    if (s) { delete window.$slotName; return JSON.stringify(s); }
                    return null;
                } catch (e) {
                    return JSON.stringify({ ok: false, error: String(e) });
                }
            })()
        """.trimIndent()
        // A "null" reply means the slot is still null or missing, so polling goes on. Any other
        // reply is final, and onResult is called exactly once for it.
        view.evaluateJavascript(check) { rawResult ->
            if (rawResult != null && rawResult != "null") {
                // The check script returned JSON.stringify output, so the callback text is a JSON
                // string that holds JSON and needs decoding twice.
                val parsed = unwrap(rawResult)
                if (parsed == null) {
                    onResult(Result(ok = false, text = null, error = "parse_failed"))
                } else {
                    // optBoolean gives false when "ok" is missing, so an object without that key
                    // counts as a failure.
                    val ok = parsed.optBoolean("ok")
                    onResult(Result(
                        ok = ok,
                        text = if (parsed.has("text")) parsed.optString("text") else null,
                        error = if (parsed.has("error")) parsed.optString("error") else null
                    ))
                }
            } else {
                // Rescheduling through the handler instead of calling again directly keeps the
                // call stack flat and spaces the checks about one second apart.
                mainHandler.postDelayed(
                    { pollSlot(view, slotName, onResult, attemptsLeft - 1) },
                    1000
                )
            }
        }
    }

    /** Unwraps one level of JSON string escaping: evaluateJavascript's
     *  callback delivers a JSON-encoded string of our own JS's string
     *  return value. */
    private fun unwrap(rawResult: String?): JSONObject? {
        // Any JSONException or ClassCastException from malformed input ends up as null through
        // getOrNull, which pollSlot reports as parse_failed.
        return runCatching {
            // This return is inside an inline lambda, so it returns null from unwrap itself.
            if (rawResult == null || rawResult == "null") return null
            // First decoding step. For example, the raw text "{\"ok\":true}" with its outer quotes
            // becomes the string {"ok":true}. A non-string JSON value is rejected here.
            val unescaped = JSONTokener(rawResult).nextValue() as? String ?: return null
            // Second decoding step, parsing that inner text as an object. A blank string gives
            // null instead of an exception.
            if (unescaped.isBlank()) null else JSONObject(unescaped)
        }.getOrNull()
    }
}
