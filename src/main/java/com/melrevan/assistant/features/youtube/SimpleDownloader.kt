package com.melrevan.assistant.features.youtube

import java.net.HttpURLConnection
import java.net.URL
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/**
 * Загрузчик для NewPipe Extractor поверх [HttpURLConnection]. Каждый адрес проходит через
 * [rewriteBlockedHost], так что запросы к API-хосту идут на www.youtube.com.
 */
class SimpleDownloader : Downloader() {

    override fun execute(request: Request): Response {
        val conn = URL(rewriteBlockedHost(request.url)).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = request.httpMethod
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            request.headers.forEach { (name, values) -> values.forEach { conn.addRequestProperty(name, it) } }
            request.dataToSend?.let { data ->
                conn.doOutput = true
                conn.outputStream.use { it.write(data) }
            }
            val code = conn.responseCode
            // Тело ошибки тоже читается: по нему экстрактор объясняет отказ.
            val body = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return Response(code, body, conn.url.toString())
        } finally {
            conn.disconnect()
        }
    }
}
