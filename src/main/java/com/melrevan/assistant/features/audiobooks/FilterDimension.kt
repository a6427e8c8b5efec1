/*
 * Names the three groupings books can be browsed by: genre, author or series.
 */
package com.melrevan.assistant.features.audiobooks

enum class FilterDimension { GENRE, AUTHOR, SERIES }
