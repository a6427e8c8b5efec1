// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which is not served
// here: only the members the app calls, written from its callers.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

/** Holds the app's [Downloader]; every page the extractor fetches goes through it. */
object NewPipe {
    @Volatile private var downloader: Downloader? = null

    fun init(d: Downloader) {
        downloader = d
    }

    fun getDownloader(): Downloader =
        downloader ?: throw IllegalStateException("NewPipe.init was not called")
}
