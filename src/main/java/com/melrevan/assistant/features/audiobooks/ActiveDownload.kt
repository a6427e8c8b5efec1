package com.melrevan.assistant.features.audiobooks

/**
 * Живое состояние одной активной загрузки. Изменяемые поля помечены @Volatile,
 * чтобы их можно было писать из потока загрузки и читать из UI.
 */
class ActiveDownload(val detail: BookDetail) {

    /**
     * Computed once at construction, so later changes to the track list do not change it.
     */
    val total: Int = detail.tracks.size

    @Volatile var done: Int = 0

    @Volatile
    var state: DownloadState = DownloadState.RUNNING

    /** true — загрузка отменена. */
    @Volatile var cancelled: Boolean = false

    /** Текст ошибки загрузки или null. */
    @Volatile var errorMessage: String? = null
}
