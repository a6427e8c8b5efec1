// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor): the HTTP seam the
// app fills in with its own downloader.
package org.schabi.newpipe.extractor.downloader

/** Performs one HTTP request for the extractor. */
abstract class Downloader {
    abstract fun execute(request: Request): Response
}

/** An HTTP request: method, absolute URL, headers and an optional body. */
class Request(
    val httpMethod: String,
    val url: String,
    val headers: Map<String, List<String>> = emptyMap(),
    val dataToSend: ByteArray? = null,
)

/** An HTTP answer: status, body text and the URL it finally came from. */
class Response(
    val responseCode: Int,
    val responseBody: String,
    val latestUrl: String,
)
