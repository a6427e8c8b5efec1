/*
 * Chooses which calls a call-log listing covers: all, or missed only.
 */
package com.melrevan.assistant.features.phone

enum class CallLogMode { ALL, MISSED }
