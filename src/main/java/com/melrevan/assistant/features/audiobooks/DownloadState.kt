/*
 * Lists the four states a download can be in, with no behaviour attached.
 */
package com.melrevan.assistant.features.audiobooks

enum class DownloadState { RUNNING, COMPLETED, FAILED, CANCELLED }
