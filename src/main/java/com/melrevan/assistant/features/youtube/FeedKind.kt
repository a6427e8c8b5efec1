/*
 * Lists the four kinds of feed as a plain enum.
 */
package com.melrevan.assistant.features.youtube

enum class FeedKind { HOME, SUBSCRIPTIONS, CHANNELS, HISTORY }
