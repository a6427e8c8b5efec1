package com.melrevan.assistant.features.vpn

import android.os.Handler
import android.os.Looper
import android.util.Base64

import java.net.HttpURLConnection
import java.net.URL

object SubscriptionFetcher {

    fun fetch(url: String, onResult: (Result<List<VpnServer>>) -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val result = try {
                val body = httpGet(url)
                val decoded = decodeBody(body)
                val servers = decoded.lineSequence()
                    .map { it.trim() }
                    .filter { it.startsWith("vless://") }
                    .mapNotNull(VlessConfigBuilder::parse)
                    .distinctBy { it.id }
                    .toList()
                // An empty list, for example from a body that was neither plain links nor Base64,
                // is reported as an error.
                if (servers.isEmpty()) {
                    throw IllegalStateException("Подписка не содержит ни одного сервера VLESS")
                }
                Result.success(servers)
            } catch (e: Exception) {
                Result.failure(e)
            }
            mainHandler.post { onResult(result) }
        }.start()
    }

    private fun httpGet(urlString: String): String {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "AccessibleAssistant")
        }
        try {
            // Any status outside 200–299, such as 404, fails before the body is read.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Сервер подписки ответил ошибкой ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on both the success and the failure path.
            connection.disconnect()
        }
    }

    private fun decodeBody(body: String): String {
        val trimmed = body.trim()
        if (trimmed.contains("vless://")) return trimmed
        return try {
            // Тело без vless:// пробуем как base64; если не декодируется, оставляем как есть.
            String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8)
        } catch (_: Exception) {
            trimmed
        }
    }
}
