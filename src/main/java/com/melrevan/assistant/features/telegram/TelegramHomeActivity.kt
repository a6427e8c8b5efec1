/*
 * Telegram home screen built from gamepad tiles: it shows a placeholder tile, passes the root
 * layout to TelegramSession.attachTo, then polls the login state once per second. A positive
 * answer swaps in the chat-category tiles, and each of these opens ChatListActivity for one
 * ChatKind. If the retries run out, a root-scope debug envelope is requested and shown with retry
 * and login tiles. Pending polls live on the main-thread handler, which onDestroy clears.
 */
package com.melrevan.assistant.features.telegram

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.melrevan.assistant.core.service.GlobalHotkeyAccessibilityService
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import org.json.JSONObject

/** Главное меню Telegram: контакты / группы / каналы / боты. */
class TelegramHomeActivity : GamepadActivity() {

    private lateinit var root: FrameLayout
    private lateinit var grid: TileGridView
    override fun getTileGrid(): TileGridView = grid

    /**
     * Delayed retries are posted to the main looper, so each poll and each tile update runs on the
     * UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Counts the retries already scheduled. The retry tile resets it to zero.
     */
    private var loginCheckAttempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        grid = TileGridView(this).apply { setBackgroundColor(0xFF121212.toInt()) }
        root = FrameLayout(this).apply { addView(grid) }
        setContentView(root)

        // Показываем экран проверки авторизации
        grid.setItems(listOf(
            TileItem("checking", "Проверка входа...", {})
        ))

        TelegramSession.attachTo(this, root)
        pollLoginState()
    }

    private fun pollLoginState() {
        // The second callback argument is ignored, and only the boolean decides the branch.
        TelegramSession.checkLoggedIn { loggedIn, _ ->
            // An answer that comes after the screen closed changes nothing and polls no more.
            if (isDestroyed) return@checkLoggedIn
            // Counts 0 through 19 each schedule one more check, so the first call plus 20 retries
            // gives 21 checks. After the 21st negative answer the count is 20, and the diagnostic
            // branch runs.
            if (loggedIn) {
                // Проверка успешна — показываем меню
                showTiles()
            } else if (loginCheckAttempts < MAX_LOGIN_CHECK_ATTEMPTS) {
                // Ещё попытка через 1000мс
                loginCheckAttempts++
                mainHandler.postDelayed({ pollLoginState() }, 1000)
            } else {
                // Таймаут: запросить состояние root-scope для диагностики
                TelegramSession.debugRootScopeState { debugEnvelope ->
                    showLoginDiagnostic(debugEnvelope)
                }
            }
        }
    }

    private fun showLoginDiagnostic(debugEnvelope: JSONObject?) {
        // Prefers the envelope's "result" field and falls back to the whole JSON. If no envelope
        // arrived, a fixed text is used.
        val detail = (debugEnvelope?.opt("result")?.toString()
            ?: debugEnvelope?.toString()
            ?: "нет ответа")
        // The "20с" in the message is fixed text and is not derived from MAX_LOGIN_CHECK_ATTEMPTS.
        val msg = "Не удалось подтвердить вход за 20с. $detail"
        Announcer.get(this).announce("Не удалось подтвердить вход")
        grid.setItems(listOf(
            TileItem("diag", "$msg (долгое нажатие — скопировать)", { }),
            TileItem("retry", "Повторить проверку", {
                // With the count at zero, a manual retry gets the full 20 retries again. The
                // placeholder replaces the diagnostic tiles until an answer arrives.
                loginCheckAttempts = 0
                grid.setItems(listOf(TileItem("checking", "Проверка входа...", {})))
                pollLoginState()
            }),
            TileItem("login", "Перейти к экрану входа", {
                startActivity(Intent(this, TelegramLoginActivity::class.java))
                // Finishing takes this screen off the back stack, so going back from the login
                // screen does not return here.
                finish()
            }),
        ))
        grid.focusFirstIfNone()
    }

    private fun showTiles() {
        grid.setItems(listOf(
            TileItem("contacts", "Контакты", { openList(ChatKind.CONTACTS) }),
            TileItem("groups",   "Группы",   { openList(ChatKind.GROUPS) }),
            TileItem("channels", "Каналы",   { openList(ChatKind.CHANNELS) }),
            TileItem("bots",     "Боты",     { openList(ChatKind.BOTS) }),
            TileItem("reset_call", "Сбросить зависший звонок (кнопка Select)", {
                if (!GlobalHotkeyAccessibilityService.requestTelegramReset()) {
                    Announcer.get(this).announce("Служба спецвозможностей не включена")
                }
            }),
        ))
        grid.focusFirstIfNone()
        Announcer.get(this).announceBrief("Телеграм")
    }

    private fun openList(kind: ChatKind) {
        // The kind is passed as its enum name string, so the receiver has to map it back by name.
        startActivity(
            Intent(this, ChatListActivity::class.java).putExtra(ChatListActivity.EXTRA_KIND, kind.name)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // This drops polls that are still queued. The isDestroyed check covers answers that were
        // already in flight.
        mainHandler.removeCallbacksAndMessages(null)
    }

    private companion object {
        const val MAX_LOGIN_CHECK_ATTEMPTS = 20  // 20 * 1000мс = 20 секунд
    }
}
