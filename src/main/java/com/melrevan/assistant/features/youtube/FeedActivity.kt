/*
 * Shows one YouTube web feed as a grid of tiles, with the feed chosen once in onCreate from the
 * intent extra. load() announces the feed, shows a placeholder tile and asks the scraper to fetch
 * the page, passing the root layout. The callback either fills the grid with videos or channels,
 * or falls back to onLoadFailed, which builds a retry tile and diagnostic tiles. When the page
 * data is present, a corner tile then reports how many continuation batches arrived. The scraper
 * is created lazily on first use and destroyed in onDestroy.
 */
package com.melrevan.assistant.features.youtube

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

/**
 * Универсальный экран веб-лент YouTube (главная / подписки / каналы /
 * история), разбирающий `ytInitialData` со страницы через
 * [YoutubeWebScraper].
 *
 * Тип ленты передаётся через intent-extra [EXTRA_FEED_KIND] как имя
 * значения [FeedKind], через который решается и URL страницы, и какая
 * часть извлечённых данных показывается.
 *
 * Видео-элементы ведут в [VideoPlayerActivity], каналы — в
 * [ChannelVideosActivity].
 */
class FeedActivity : GamepadActivity() {

    companion object {
        const val EXTRA_FEED_KIND = "feed_kind"
    }

    private lateinit var grid: TileGridView
    /**
     * Lazy, so the scraper is first built inside load() and reused when the retry tile calls
     * load() again.
     */
    private val scraper by lazy { YoutubeWebScraper(this) }
    override fun getTileGrid(): TileGridView = grid

    private lateinit var kind: FeedKind
    private lateinit var root: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra fails on the non-null assertion. A name that matches no FeedKind value
        // makes valueOf throw, so the screen cannot open without a valid kind.
        kind = FeedKind.valueOf(intent.getStringExtra(EXTRA_FEED_KIND)!!)
        grid = TileGridView(this)
        root = FrameLayout(this).apply { addView(grid) }
        setContentView(root)
        load()
    }

    private fun load() {
        Announcer.get(this).announce("Загрузка: ${titleFor(kind)}")
        // The placeholder has a no-op action and stays until a success or failure handler replaces
        // the grid items.
        grid.setItems(listOf(TileItem("loading", "Загрузка...", {})))
        scraper.fetchInitialData(urlFor(kind), root) { result ->
            val data = result.data
            // Without page data there is nothing to parse, so onLoadFailed gets the raw result and
            // the corner diagnostics are skipped.
            if (data == null) {
                onLoadFailed(result)
                return@fetchInitialData
            }
            // Элементы ищутся и в первой странице, и во всех порциях дозагрузки.
            val allRoots = listOf(data) + result.continuationBatches
            // The kind decides which extractor runs. An empty result from either one counts as a
            // failure, so the user gets the retry tile instead of an empty grid.
            if (kind == FeedKind.CHANNELS) {
                val channels = YoutubeFeedScraper.extractChannelsFromAll(allRoots)
                if (channels.isEmpty()) onLoadFailed(result)
                else onChannelsLoaded(channels, result.continuationBatches.size)
            } else {
                val videos = YoutubeFeedScraper.extractVideosFromAll(allRoots)
                if (videos.isEmpty()) onLoadFailed(result)
                else onVideosLoaded(videos, result.continuationBatches.size)
            }
            // Runs after both branches, including the empty-result failure. The corner tile is
            // therefore set alongside the retry tiles too.
            installContinuationDiagnostics(result)
        }
    }

    private fun titleFor(kind: FeedKind): String =
        when (kind) {
            FeedKind.HOME -> "Главная"
            FeedKind.SUBSCRIPTIONS -> "Подписки"
            FeedKind.CHANNELS -> "Каналы"
            FeedKind.HISTORY -> "История"
        }

    private fun urlFor(kind: FeedKind): String =
        when (kind) {
            FeedKind.HOME -> "https://m.youtube.com/"
            FeedKind.SUBSCRIPTIONS -> "https://m.youtube.com/feed/subscriptions"
            FeedKind.CHANNELS -> "https://m.youtube.com/feed/channels"
            FeedKind.HISTORY -> "https://m.youtube.com/feed/history"
        }

    private fun onVideosLoaded(videos: List<YoutubeFeedScraper.FeedVideo>, continuationBatches: Int) {
        // The suffix appears only when batches arrived. For example, 3 batches give ", дозагрузок:
        // 3", while 0 gives an empty string.
        val batches = if (continuationBatches > 0) ", дозагрузок: $continuationBatches" else ""
        Announcer.get(this).announce(
            "${titleFor(kind)}: найдено видео ${videos.size}$batches"
        )
        grid.setItems(
            videos.map { video ->
                TileItem(
                    video.videoId,
                    "Канал: ${video.channelTitle} Видео: ${video.title}",
                    {
                        // Each tile opens the player for its own video. The resume percent is
                        // added only when the feed item has one, so otherwise the extra is absent
                        // from the intent.
                        startActivity(Intent(this, VideoPlayerActivity::class.java)
                            .putExtra(VideoPlayerActivity.EXTRA_VIDEO_ID, video.videoId)
                            .putExtra(VideoPlayerActivity.EXTRA_VIDEO_TITLE, video.title)
                            .also { intent ->
                                video.resumePercent?.let {
                                    intent.putExtra(VideoPlayerActivity.EXTRA_RESUME_PERCENT, it)
                                }
                            })
                    }
                )
            }
        )
        grid.focusFirstIfNone()
    }

    private fun onChannelsLoaded(channels: List<YoutubeFeedScraper.FeedChannel>, continuationBatches: Int) {
        val batches = if (continuationBatches > 0) ", дозагрузок: $continuationBatches" else ""
        Announcer.get(this).announce("Каналы: найдено ${channels.size}$batches")
        grid.setItems(
            channels.map { channel ->
                TileItem(
                    channel.channelId,
                    channel.title,
                    {
                        // Passes both id and title so the channel screen gets the title along with
                        // the id.
                        startActivity(Intent(this, ChannelVideosActivity::class.java)
                            .putExtra(ChannelVideosActivity.EXTRA_CHANNEL_ID, channel.channelId)
                            .putExtra(ChannelVideosActivity.EXTRA_CHANNEL_TITLE, channel.title))
                    }
                )
            }
        )
        grid.focusFirstIfNone()
    }

    private fun onLoadFailed(result: YoutubeWebScraper.ScrapeResult) {
        // The first matching case wins. A JS error is reported even if ytInitialData is also
        // missing, and a missing ytInitialData is reported before an empty key list.
        val diagnosis = when {
            result.jsError != null -> "ошибка JS: ${result.jsError}"
            !result.hasInitialData -> "на странице не найден ytInitialData"
            result.topLevelKeys.isEmpty() -> "ytInitialData пустой"
            else -> {
                // Each entry is destructured as a renderer name and a count. For example, two
                // entries are printed as "a=2, b=5".
                val counts = result.data?.let { YoutubeFeedScraper.debugRendererCounts(it) } ?: emptyList()
                val countsText = if (counts.isNotEmpty()) {
                    counts.joinToString(", ") { (renderer, count) -> "$renderer=$count" }
                } else {
                    "рендереров вообще нет"
                }
                "ytInitialData есть, но без нужных данных. " +
                    "Ключи: ${result.topLevelKeys.joinToString(", ")}. " +
                    "Рендереры: $countsText"
            }
        }
        // A null URL or page title drops its sentence entirely rather than printing "null".
        val urlPart = result.finalUrl?.let { " URL: $it." } ?: ""
        val titlePart = result.pageTitle?.let { " Заголовок страницы: $it." } ?: ""
        val message = "Не удалось загрузить: ${titleFor(kind)}. $diagnosis.$urlPart$titlePart"
        Announcer.get(this).announce(message)
        // Если данные всё же есть, рядом с кнопкой повтора показывается
        // пример их структуры для диагностики.
        val items = mutableListOf(
            TileItem(
                "refresh",
                "$message Нажмите, чтобы повторить.",
                { load() }
            )
        )
        // The dump tile is added only when data exists and debugSampleDump returns a path and dump
        // pair. Its action is a no-op, since the tile is only there to be read.
        result.data?.let { YoutubeFeedScraper.debugSampleDump(it) }?.let { (path, dump) ->
            items.add(
                TileItem(
                    "dump",
                    "Пример «$path» (долгое нажатие — скопировать): $dump",
                    {}
                )
            )
        }
        // Replaces the placeholder and any earlier tiles with one or two tiles.
        grid.setItems(items)
    }

    private fun installContinuationDiagnostics(result: YoutubeWebScraper.ScrapeResult) {
        val batches = result.continuationBatches
        // With no batches, the corner tile states zero batches and appends the scraper's
        // continuation debug text when there is any.
        if (batches.isEmpty()) {
            val reason = result.continuationDebug?.let { " Подробности: $it." } ?: ""
            grid.setCornerItem(
                TileItem(
                    "diag",
                    "Дозагрузка: 0 порций.$reason",
                    {}
                )
            )
            return
        }
        val first = batches.first()
        // Only the first batch is sampled. With 4 batches, the tile says "Дозагрузок: 4." followed
        // by a sample from batch one or the fallback sentence.
        val sample = YoutubeFeedScraper.debugSampleDump(first)
        val sampleText = sample?.let { (path, dump) ->
            "Пример из первой порции «$path»: $dump"
        } ?: "В первой порции не нашлось знакомых *Renderer/*ViewModel ключей."
        grid.setCornerItem(
            TileItem(
                "diag",
                "Дозагрузок: ${batches.size}. $sampleText (долгое нажатие — скопировать)",
                {}
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy(). Because load() runs in onCreate, the lazy scraper already
        // exists here.
        scraper.destroy()
    }
}
