/*
 * Lists four kinds of chat, one enum constant per kind.
 */
package com.melrevan.assistant.features.telegram

enum class ChatKind { CONTACTS, GROUPS, CHANNELS, BOTS }
