/*
 * Enumerates the five book list modes, from all books to downloaded ones.
 */
package com.melrevan.assistant.features.audiobooks

enum class BookListMode { ALL, GENRE, AUTHOR, SERIES, DOWNLOADED }
