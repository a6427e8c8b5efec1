/*
 * Tests the audiobook catalogue and book card screens against the local catalogue server, which is
 * started before each test. Each screen loads in the background behind a tile with id "loading";
 * the tests poll with waitFor until it is replaced, then compare tile labels and spoken text, and
 * build each activity the app started with launch. One test stops the server to produce the error
 * tile, restarts it in a finally block, and checks that the retry tile reloads the list.
 */
package com.melrevan.assistant.features.audiobooks

import android.content.Intent
import com.melrevan.assistant.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** A1 (catalogue) and A2 (book card) against the catalogue stand-in. */
class CatalogueTest : AppTest() {

    /**
     * start does nothing when the server is already running, so every test begins with it up even
     * after another test stopped it.
     */
    @Before
    fun server() = TestCatalogue.start()

    /**
     * Assumes the grid always holds at least one tile: first() on an empty grid throws.
     */
    private fun BookListActivity.loaded(): List<String> {
        waitFor { grid().items().first().id != "loading" }
        return grid().items().map { it.label }
    }

    @Test
    fun listsAllBooksGenresAndTheBooksOfAGenre() {
        val home = Robolectric.buildActivity(AudiobooksHomeActivity::class.java).setup().get()
        home.grid().activate("all")
        // The first label is a header with the book count; durations come from the WAV lengths, so
        // "captain" with tracks of 75 s and 60 s totals 135 s and reads as 2 min, and a 30 s book
        // reads as less than a minute.
        assertEquals(
            listOf(
                "Все книги. Всего книг: 3.",
                "Капитанская дочка, Александр Пушкин, 1836, 2 мин",
                "Мастер и Маргарита, Михаил Булгаков, 1967, меньше минуты",
                "Евгений Онегин, Александр Пушкин, 1833, меньше минуты",
            ),
            launch(BookListActivity::class.java).loaded(),
        )

        home.grid().activate("genres")
        val genres = launch(FilterListActivity::class.java)
        waitFor { genres.grid().items().first().id != "loading" }
        // The three distinct genres across the books, listed alphabetically.
        assertEquals(listOf("Классика", "Поэзия", "Роман"), genres.grid().items().map { it.label })
        assertTrue("Жанры, 3." in spoken())

        // Two books carry this genre; labels are cut at the first period and comma so only the
        // header name and the titles are compared.
        genres.grid().activate("Классика")
        assertEquals(
            listOf("Классика", "Капитанская дочка", "Мастер и Маргарита"),
            launch(BookListActivity::class.java).loaded().map { it.substringBefore('.').substringBefore(',') },
        )
    }

    @Test
    fun seriesListsEachSeriesAndASeriesTileListsOnlyItsBooks() {
        val home = Robolectric.buildActivity(AudiobooksHomeActivity::class.java).setup().get()
        home.grid().activate("series")
        val series = launch(FilterListActivity::class.java)
        waitFor { series.grid().items().first().id != "loading" }
        // Each series has one book, so there are two series, listed alphabetically.
        assertEquals(listOf("Московские романы", "Романы в стихах"), series.grid().items().map { it.label })
        assertTrue("Серии, 2." in spoken())

        series.grid().activate("Романы в стихах")
        assertEquals(
            listOf("Романы в стихах", "Евгений Онегин"),
            launch(BookListActivity::class.java).loaded().map { it.substringBefore('.').substringBefore(',') },
        )
    }

    @Test
    fun unreachableServerSpeaksTheErrorAndTheRetryTileReloads() {
        // Stopping the server first makes the list's load fail; finally restarts it even if
        // building or waiting throws, so later tests still find it.
        TestCatalogue.stop()
        val list = try {
            Robolectric.buildActivity(BookListActivity::class.java).setup().get().apply { loaded() }
        } finally {
            TestCatalogue.start()
        }
        // After a failed load the grid holds only the refresh tile, whose label is spoken and
        // names the list and a reason.
        val retry = list.grid().items().single()
        assertEquals("refresh", retry.id)
        assertTrue(retry.label in spoken())
        assertTrue(retry.label, retry.label.startsWith("Не удалось загрузить «Все книги». Причина: "))

        // Activating it reloads from the restarted server: 4 tiles are the header plus the 3
        // books.
        retry.onActivate()
        assertEquals(4, list.loaded().size)
    }

    @Test
    fun cardSpeaksTheBookThenItsDescriptionAndChapters() {
        val card = Robolectric.buildActivity(
            BookDetailActivity::class.java,
            Intent(app, BookDetailActivity::class.java).putExtra("book_id", "captain"),
        ).setup().get()
        // The card is ready once its first tile is "listen" instead of the loading tile.
        waitFor { card.grid().items().first().id == "listen" }
        // The spoken summary gives title, author, year, genres, the 135 s total as 2 min, then the
        // description.
        assertTrue(
            "Капитанская дочка, автор Александр Пушкин, 1836 год, жанр: Классика, Роман, " +
                "общее время 2 мин. Повесть о Петре Гринёве." in spoken(),
        )
        // The chapters tile carries the track count.
        assertEquals(listOf("Слушать", "Описание", "Скачать книгу", "Главы, 2"), card.grid().items().map { it.label })

        card.grid().activate("description")
        launch(DescriptionActivity::class.java)
        // Opening the description screen makes the description the latest utterance.
        assertEquals("Повесть о Петре Гринёве.", spoken().last())

        card.grid().activate("chapters")
        val chapters = launch(ChapterListActivity::class.java)
        waitFor { chapters.grid().items().first().id != "loading" }
        // Tracks of 75 s and 60 s each read as 1 min.
        assertEquals(listOf("Глава первая, 1 мин", "Глава вторая, 1 мин"), chapters.grid().items().map { it.label })
        assertTrue("Главы, 2." in spoken())
    }
}
