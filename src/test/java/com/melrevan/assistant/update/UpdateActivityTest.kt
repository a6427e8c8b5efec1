/*
 * Drives the update screen against UpdateServer, which serves APKs named versionName-versionCode
 * from a temporary folder. The installed app reports version 1.0, build 1. The scenarios cover a
 * newer version that is downloaded and handed to the installer as a FileProvider content Uri, and
 * a download made before installs are allowed. They also cover an equal version and a server that
 * cannot be reached. Checking and downloading run on a background thread, so the tests poll the
 * spoken phrases with waitToSay instead of asserting right away.
 */
package com.melrevan.assistant.update

import android.content.Intent
import android.provider.Settings
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.settings.SettingsActivity
import com.melrevan.assistant.stubs.update.UpdateServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.URI

/** C6: Settings → update, against the update-server stand-in. */
class UpdateActivityTest : AppTest() {

    /**
     * A fresh folder for each test ensures the server sees only the APKs that test wrote.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private var server: UpdateServer? = null

    /** UpdateClient reads the address once per JVM, so the port is chosen once and reused. */
    private fun startServer(vararg apks: String): UpdateServer {
        val address = System.getProperty(PROPERTY)
            ?: "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}".also { System.setProperty(PROPERTY, it) }
        // Each APK is 200,000 bytes of a repeating 0..250 pattern. The byte comparison after
        // downloading therefore catches a truncated or wrong file.
        apks.forEach { folder.newFile(it).writeBytes(ByteArray(200_000) { i -> (i % 251).toByte() }) }
        return UpdateServer(folder.root, URI(address).port).start().also { server = it }
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun openUpdate(): UpdateActivity {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().grid().activate("update")
        return Robolectric.buildActivity(UpdateActivity::class.java, nextStarted()).setup().get()
    }

    /** Idles the main looper until the app's background thread has posted [text]. */
    private fun waitToSay(text: String) {
        // The deadline is 20 s in nanoseconds, checked every 20 ms. The final assert prints
        // everything spoken, to show why a wait failed.
        val until = System.nanoTime() + 20_000_000_000
        while (spoken().none { it.startsWith(text) } && System.nanoTime() < until) Thread.sleep(20)
        assertTrue(spoken().toString(), spoken().any { it.startsWith(text) })
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        // 1.2-3 is the newest because the server picks the highest versionCode (3), not the last
        // file written.
        startServer("1.0-1.apk", "1.2-3.apk", "1.1-2.apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = openUpdate()
        assertEquals("Проверяю обновления. Установлена версия 1.0, сборка 1", spoken()[2])
        waitToSay("Установлена версия 1.0, сборка 1. На сервере версия 1.2, сборка 3. Доступно обновление.")

        activity.grid().activate("download")
        // Straight after activation, the progress tile shows 0%, before the background download
        // reports any progress.
        assertEquals("0% скачано", activity.grid().items()[0].label)
        waitToSay("Обновление скачано.")
        val install = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        // This content Uri is the FileProvider path under which the app exposes
        // cacheDir/updates/update.apk.
        assertEquals("content://com.melrevan.assistant.fileprovider/updates/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // The cached download must match the served 1.2-3.apk byte for byte.
        assertArrayEquals(File(folder.root, "1.2-3.apk").readBytes(), File(app.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun anUpdateDownloadedBeforeInstallsAreAllowedIsInstalledOnceTheyAre() {
        startServer("1.0-1.apk", "1.1-2.apk")
        // Because installs are not allowed, the finished download ends in a request for permission
        // instead of an installer intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = openUpdate()
        waitToSay("Установлена версия 1.0, сборка 1. На сервере версия 1.1, сборка 2.")
        activity.grid().activate("download")
        waitToSay("Нужно разрешить установку обновлений в системных настройках")
        activity.grid().activate("grant")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted()!!.action)

        // With permission now granted, the "install" tile starts the installer straight away. The
        // test performs no second download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.grid().activate("install")
        assertEquals("application/vnd.android.package-archive", nextStarted()!!.type)
    }

    @Test
    fun sameVersionSaysLatestAndAStoppedServerSaysWhy() {
        startServer("1.0-1.apk")
        openUpdate()
        waitToSay("Установлена версия 1.0, сборка 1. На сервере та же версия. У вас последняя версия.")

        // Stopping the server leaves the port without a listener, so the next check fails to
        // connect and names that reason.
        server!!.stop()
        val activity = openUpdate()
        waitToSay("Установлена версия 1.0, сборка 1. Не удалось связаться с сервером обновлений. Причина: нет соединения с сервером.")
        // After a failed check, the second tile offers a recheck.
        assertEquals("recheck", activity.grid().items()[1].id)
    }

    private companion object {
        /**
         * This property name must match the one the update client reads its server address from.
         */
        const val PROPERTY = "assistant.update.url"
    }
}
