/*
 * Lists the Telegram chats of one category, chosen by the intent's kind extra, as a gamepad-driven
 * tile grid, and opens a chat when a tile is chosen. onCreate shows a loading tile, attaches
 * TelegramSession to the root layout and then runs a JavaScript query through
 * TelegramSession.eval. Its callback keeps only the dialogs whose kind matches this screen and
 * replaces the grid. Once a load has succeeded, each onResume reruns the same query and swaps in
 * fresh unread counts without announcing. A failed load announces the error and shows a single
 * tile that retries.
 */
package com.melrevan.assistant.features.telegram

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import org.json.JSONArray
import org.json.JSONObject

class ChatListActivity : GamepadActivity() {

    private lateinit var grid: TileGridView
    private lateinit var root: FrameLayout
    private lateinit var kind: ChatKind
    /**
     * Set only by a successful load, including an empty one; after a failure it stays false, so
     * resumes skip the refresh until a retry succeeds.
     */
    private var hasLoadedOnce = false

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the kind extra is missing or is not the name of a ChatKind constant.
        kind = ChatKind.valueOf(intent.getStringExtra(EXTRA_KIND)!!)
        grid = TileGridView(this).apply { setBackgroundColor(0xFF121212.toInt()) }
        root = FrameLayout(this).apply { addView(grid) }
        setContentView(root)

        Announcer.get(this).announce("Загрузка: ${titleFor(kind)}")
        grid.setItems(listOf(TileItem("loading", "Загрузка...", {})))
        TelegramSession.attachTo(this, root)
        loadChats()
    }

    override fun onResume() {
        super.onResume()
        if (hasLoadedOnce) refreshUnreadCountsSilently()
    }

    companion object {
        const val EXTRA_KIND = "kind"
    }

    private fun titleFor(kind: ChatKind): String = when (kind) {
        ChatKind.CONTACTS -> "Контакты"
        ChatKind.GROUPS -> "Группы"
        ChatKind.CHANNELS -> "Каналы"
        ChatKind.BOTS -> "Боты"
    }

    /** Shared JS used by both the initial list load and the silent refresh. */
    private fun chatsFetchExpression(): String = """
(async function(){
    var managers = window.rootScope.managers;
    var page = await managers.dialogsStorage.getDialogs({ limit: 200, filterId: 0 });
    var dialogs = page.dialogs || [];
    return await Promise.all(dialogs.map(async function(dialog){
        var peerId = dialog.peerId;
        if (peerId === undefined) peerId = await managers.dialogsStorage.getDialogPeerId(dialog);
        var flags = await Promise.all([
            managers.appPeersManager.isUser(peerId),
            managers.appPeersManager.isBot(peerId),
            managers.appPeersManager.isContact(peerId),
            managers.appPeersManager.isBroadcast(peerId),
            managers.appPeersManager.isAnyGroup(peerId),
            managers.appPeersManager.getPeer(peerId)
        ]);
        var isUser = flags[0], isBot = flags[1], isContact = flags[2], isBroadcast = flags[3], isAnyGroup = flags[4], peer = flags[5];
        var kind = 'other';
        if (isBot) kind = 'bot';
        else if (isUser && isContact) kind = 'contact';
        else if (isBroadcast) kind = 'channel';
        else if (isAnyGroup) kind = 'group';
        var title = (peer && (peer.title || ((peer.first_name || '') + ' ' + (peer.last_name || '')).trim() || peer.username)) || String(peerId);
        var unreadCount = await managers.appMessagesManager.getDialogUnreadCount(dialog);
        return { peerId: String(peerId), kind: kind, title: title, unreadCount: unreadCount || 0 };
    }));
})()
    """.trimIndent()

    /**
     * These strings must equal the kind values the query emits; any mismatch would leave the
     * category permanently empty.
     */
    private fun wantedKindName(): String = when (kind) {
        ChatKind.CONTACTS -> "contact"
        ChatKind.GROUPS -> "group"
        ChatKind.CHANNELS -> "channel"
        ChatKind.BOTS -> "bot"
    }

    private fun loadChats() {
        // The query reads up to 200 dialogs and tags each one by the first test that holds, in the
        // order bot, contact user, channel, group, so a user who is not a contact stays 'other'
        // and appears in no category. Titles fall back from the peer title to the trimmed first
        // and last name, then the username, then the peer id.
        TelegramSession.eval(chatsFetchExpression()) { envelope ->
            onChatsLoaded(envelope)
        }
    }

    private fun onChatsLoaded(envelope: JSONObject?) {
        // A null envelope, or one whose ok is not true, counts as a failure.
        if (envelope?.optBoolean("ok") != true) {
            onLoadFailed(envelope)
            return
        }
        val wantedKind = wantedKindName()
        // A missing result array is treated as no chats and leads to the empty tile.
        val all = envelope.optJSONArray("result") ?: JSONArray()
        val matching = (0 until all.length())
            .mapNotNull { all.optJSONObject(it) }
            .filter { it.optString("kind") == wantedKind }
        // A category with no chats says so on one focused tile, and later resumes refresh it.
        if (matching.isEmpty()) {
            grid.setItems(listOf(TileItem("empty", "${titleFor(kind)}: пусто.", {})))
            grid.focusFirstIfNone()
            hasLoadedOnce = true
            return
        }
        Announcer.get(this).announce("${titleFor(kind)}: найдено ${matching.size}")
        grid.setItems(buildTileItems(matching))
        grid.focusFirstIfNone()
        hasLoadedOnce = true
    }

    /** Builds the grid's items, with the unread count included in each tile's label. */
    private fun buildTileItems(matching: List<JSONObject>): List<TileItem> {
        return matching.map { chat ->
            val id = chat.optString("peerId")
            // optString yields an empty string for a missing title, so the peer id is shown
            // instead, e.g. "12345".
            val name = chat.optString("title").ifBlank { id }
            val unread = chat.optInt("unreadCount")
            // With 3 unread messages the label is the name followed by the count in parentheses;
            // with 0 it is just the name.
            val label = if (unread > 0) "$name (${unread} непрочитанных)" else name
            TileItem(id, label, {
                // ChatActivity receives the bare name, without the unread suffix.
                startActivity(
                    Intent(this, ChatActivity::class.java)
                        .putExtra(ChatActivity.EXTRA_PEER_ID, id)
                        .putExtra(ChatActivity.EXTRA_TITLE, name)
                )
            })
        }
    }

    /**
     * Refreshes unread counts when this screen resumes, without re-announcing the screen title.
     * Only updates the grid when the returned list is non-empty.
     */
    private fun refreshUnreadCountsSilently() {
        val wantedKind = wantedKindName()
        TelegramSession.eval(chatsFetchExpression()) { envelope ->
            if (envelope?.optBoolean("ok") != true) return@eval
            val all = envelope.optJSONArray("result") ?: JSONArray()
            val matching = (0 until all.length())
                .mapNotNull { all.optJSONObject(it) }
                .filter { it.optString("kind") == wantedKind }
            // An empty refresh result leaves the current tiles in place rather than showing the
            // empty tile.
            if (matching.isEmpty()) return@eval
            grid.updateItemsSilently(buildTileItems(matching))
        }
    }

    private fun onLoadFailed(envelope: JSONObject?) {
        // The envelope's JSON is cut to 500 characters for the message; a null envelope gets fixed
        // text instead.
        val detail = envelope?.toString()?.take(500) ?: "нет ответа (таймаут)"
        val message = "${titleFor(kind)}: не удалось получить список. $detail"
        Announcer.get(this).announce(message)
        grid.setItems(
            listOf(
                TileItem("error", "$message (долгое нажатие — скопировать)", {
                    // Tapping the error tile reruns the full load, including its announcement.
                    loadChats()
                })
            )
        )
        grid.focusFirstIfNone()
    }
}
