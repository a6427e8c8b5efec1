// Stand-in for the app's update server (UpdateClient): an HTTP server on 127.0.0.1 that serves
// `/version.json` and the APK files of a folder. Point the app at it with the JVM system property
// `assistant.update.url` = `http://127.0.0.1:<port>`.
package com.melrevan.assistant.stubs.update

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Serves [folder]: `/version.json` describes its newest `<versionName>-<versionCode>.apk` (highest
 * versionCode), with `notes` from `notes.txt` if there is one and an absolute `downloadUrl`;
 * `/<file>.apk` gives that file. Everything is read from the folder on each request.
 * [port] 0 takes a free port.
 */
class UpdateServer(private val folder: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/version.json") {
            val newest = apks().maxByOrNull { it.second }
                ?: return exchange.sendResponseHeaders(404, -1)
            val (file, code, name) = newest
            val json = JSONObject()
                .put("versionCode", code)
                .put("versionName", name)
                .put("notes", File(folder, "notes.txt").takeIf { it.isFile }?.readText()?.trim() ?: "")
                .put("downloadUrl", "$url/${file.name}")
            send(exchange, "application/json", json.toString().toByteArray())
            return
        }
        val file = apks().firstOrNull { "/${it.first.name}" == path }?.first
            ?: return exchange.sendResponseHeaders(404, -1)
        send(exchange, "application/vnd.android.package-archive", file.readBytes())
    }

    /** The folder's APKs named `<versionName>-<versionCode>.apk`, as (file, versionCode, versionName). */
    private fun apks(): List<Triple<File, Long, String>> =
        folder.listFiles().orEmpty().mapNotNull { file ->
            APK_NAME.matchEntire(file.name)?.let { Triple(file, it.groupValues[2].toLong(), it.groupValues[1]) }
        }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private companion object {
        val APK_NAME = Regex("(.+)-(\\d+)\\.apk")
    }
}
