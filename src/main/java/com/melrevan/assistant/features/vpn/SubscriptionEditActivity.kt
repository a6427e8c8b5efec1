/*
 * Lets the user type, save or clear a subscription link on a screen built in code as one vertical
 * column. onCreate fills the field and label from VpnServerStore. Save trims the input and passes
 * it to SubscriptionFetcher. Only when the fetch succeeds are the link and its servers written to
 * VpnServerStore, after which the screen closes. Clear writes an empty link and list without any
 * network call. Every outcome is spoken through Announcer, and save results are also shown in
 * statusText.
 */
package com.melrevan.assistant.features.vpn

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity

class SubscriptionEditActivity : GamepadActivity() {

    /**
     * Shows the stored link and is refreshed by updateCurrentUrlLabel after onCreate and after
     * clearing.
     */
    private lateinit var currentUrlText: TextView
    private lateinit var input: EditText
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentUrlText = TextView(this).apply {
            textSize = 16f
            setTextColor(0xFFCCCCCC.toInt())
            setPadding(dp(24), dp(24), dp(24), dp(8))
        }
        input = EditText(this).apply {
            inputType = InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_CLASS_TEXT
            hint = "https://example.com/subscription"
            // Prefills with the stored link, and orEmpty turns a missing link into an empty field.
            setText(VpnServerStore.subscriptionUrl(this@SubscriptionEditActivity).orEmpty())
            setPadding(dp(24), dp(16), dp(24), dp(16))
        }
        statusText = TextView(this).apply {
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(16), dp(24), dp(16))
        }

        val saveButton = Button(this).apply {
            text = "Сохранить и обновить список"
            setOnClickListener { onSaveClicked() }
        }
        val clearButton = Button(this).apply {
            text = "Удалить подписку"
            setOnClickListener { onClearClicked() }
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(currentUrlText)
            addView(input)
            addView(saveButton)
            addView(clearButton)
            addView(statusText)
        }
        setContentView(root)
        updateCurrentUrlLabel()
    }

    /**
     * Runs on every resume, not only the first creation, so coming back to this screen repeats the
     * spoken instructions.
     */
    override fun onResume() {
        super.onResume()
        Announcer.get(this).announce(
            "Изменение подписки КВН. Введите ссылку и нажмите Сохранить."
        )
    }

    private fun updateCurrentUrlLabel() {
        val current = VpnServerStore.subscriptionUrl(this)
        // A null or whitespace-only link, including the empty string written by onClearClicked,
        // counts as having no subscription.
        currentUrlText.text = if (current.isNullOrBlank()) {
            "Подписка не задана"
        } else {
            "Текущая подписка: $current"
        }
    }

    private fun onSaveClicked() {
        // The input is trimmed before the check, so a whitespace-only entry is rejected and
        // surrounding spaces are never saved.
        val url = input.text.toString().trim()
        if (url.isBlank()) {
            Announcer.get(this).announce("Ссылка пуста")
            return
        }
        statusText.text = "Проверяю подписку..."
        Announcer.get(this).announceBrief("Проверяю подписку")
        // The callback is posted to the main thread, so the views are updated directly. On failure
        // nothing is stored, and the previous subscription stays in place.
        SubscriptionFetcher.fetch(url) { result ->
            result.onSuccess { servers ->
                VpnServerStore.replaceSubscription(this, url, servers)
                statusText.text = "Готово: серверов ${servers.size}"
                // finish is passed to announce as a callback, so when the screen closes is left to
                // Announcer.
                Announcer.get(this).announce(
                    "Подписка сохранена. Найдено серверов: ${servers.size}"
                ) { finish() }
            }.onFailure { e ->
                statusText.text = "Ошибка: ${e.message}"
                Announcer.get(this).announce(
                    "Не удалось загрузить подписку: ${e.message ?: "неизвестная ошибка"}"
                )
            }
        }
    }

    private fun onClearClicked() {
        VpnServerStore.replaceSubscription(this, "", emptyList())
        updateCurrentUrlLabel()
        Announcer.get(this).announce("Подписка удалена, список серверов очищен") { finish() }
    }

    /**
     * Converts dp to pixels and truncates the result: at density 2.75, dp(24) is 66 px and dp(8)
     * is 22 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
