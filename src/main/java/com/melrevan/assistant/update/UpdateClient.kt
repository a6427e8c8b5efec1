package com.melrevan.assistant.update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks to the update server: `GET {BASE_URL}/version.json` gives
 * `{versionCode, versionName, notes, downloadUrl}`, and `downloadUrl` gives the APK.
 *
 * Both calls block, so they run off the main thread. Their exceptions carry a message that can be
 * spoken to the user.
 */
object UpdateClient {

    /** The JVM system property `assistant.update.url` points the client at another server. */
    private val BASE_URL: String =
        System.getProperty("assistant.update.url") ?: "https://updates.melrevan.example"

    fun currentVersionName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"

    fun currentVersionCode(ctx: Context): Long =
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))

    fun fetchLatestVersion(): RemoteVersion {
        val json = JSONObject(open("$BASE_URL/version.json").inputStream.bufferedReader().use { it.readText() })
        return RemoteVersion(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            notes = json.optString("notes"),
            downloadUrl = json.getString("downloadUrl"),
        )
    }

    /**
     * Saves the APK as `cacheDir/updates/update.apk` (a FileProvider root in `res/xml/file_paths`),
     * reporting 0–100 as it goes.
     */
    fun downloadApk(ctx: Context, url: String, onProgress: (Int) -> Unit): File {
        val conn = open(url)
        val total = conn.contentLengthLong
        val file = File(File(ctx.cacheDir, "updates").apply { mkdirs() }, "update.apk")
        onProgress(0)
        conn.inputStream.use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    if (total > 0) onProgress((done * 100 / total).toInt())
                }
            }
        }
        onProgress(100)
        return file
    }

    private fun open(url: String): HttpURLConnection {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                connect()
                responseCode // a reused keep-alive connection fails only when the request goes out
            }
        } catch (e: IOException) {
            throw IOException("нет соединения с сервером", e)
        }
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect()
            throw IOException("сервер ответил кодом ${conn.responseCode}")
        }
        return conn
    }
}
