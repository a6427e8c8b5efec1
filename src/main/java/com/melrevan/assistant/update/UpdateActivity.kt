/*
 * Drives a one-screen update flow: check the server for a newer build, download it, then open the
 * system package installer. Each step replaces the whole tile page through showItems and speaks a
 * matching announcement. Network work runs on plain background threads. Every result is posted
 * back through mainHandler, so tiles and announcements are only touched on the main thread. The
 * flowStarted flag ties onResume to the flow: resuming re-runs the check only until a download has
 * been started.
 */
package com.melrevan.assistant.update

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.FrameLayout

import androidx.core.content.FileProvider

import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem

import java.io.File
import kotlin.concurrent.thread

/**
 * "Обновление приложения" — checks the update server for a newer
 * build, downloads it on demand and hands off to the system installer.
 *
 * Download progress is shown in a tile next to the version line and is
 * throttled to at most one visible update per 2 seconds.
 */
class UpdateActivity : GamepadActivity() {

  private lateinit var grid: TileGridView

  override fun getTileGrid(): TileGridView = grid

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set only in startDownload and never cleared. Once true, returning from the installer or the
   * settings screen keeps the current page instead of starting a new check.
   */
  private var flowStarted = false

  /**
   * Placeholder values until onCreate reads the installed version, which happens before the first
   * onResume can use them.
   */
  private var currentName = "?"
  private var currentCode = 0L

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    grid = TileGridView(this)
    val container = FrameLayout(this).apply { addView(grid) }
    setContentView(container)
    currentName = UpdateClient.currentVersionName(this)
    currentCode = UpdateClient.currentVersionCode(this)
  }

  override fun onResume() {
    super.onResume()
    // Every resume before a download starts triggers a fresh check. For example, backing out of
    // another screen re-queries the server.
    if (!flowStarted) {
      checkForUpdates()
    }
  }

  /**
   * Line showing the installed version and build; activating it reads the
   * same text aloud. It is part of every page of this screen.
   */
  private fun currentVersionTile() = TileItem(
    id = "current_version",
    label = "Установлена версия $currentName, сборка $currentCode",
    onActivate = { Announcer.get(this).announce("Установлена версия $currentName, сборка $currentCode") },
  )

  private fun checkForUpdates() {
    Announcer.get(this).announce("Проверяю обновления. Установлена версия $currentName, сборка $currentCode")
    showItems(listOf(
      currentVersionTile(),
      TileItem(id = "checking", label = "Проверяю...", onActivate = {}),
    ))
    // A fetch failure of any Exception type reaches onCheckFailed, so the page always leaves the
    // "checking" state.
    thread {
      try {
        val latest = UpdateClient.fetchLatestVersion()
        mainHandler.post { onVersionChecked(latest) }
      } catch (e: Exception) {
        mainHandler.post { onCheckFailed(e) }
      }
    }
  }

  private fun onVersionChecked(latest: RemoteVersion) {
    // Only a strictly higher build code offers the download. Installed 41 with server 41 falls
    // into the else branch, and so does a server build of 40, which is also announced as "the same
    // version".
    if (latest.versionCode > currentCode) {
      Announcer.get(this).announce(
        "Установлена версия $currentName, сборка $currentCode. На сервере версия ${latest.versionName}, сборка ${latest.versionCode}. Доступно обновление."
      )
      showItems(listOf(
        currentVersionTile(),
        TileItem(
          id = "server_version",
          label = "На сервере версия ${latest.versionName}, сборка ${latest.versionCode}",
          onActivate = {}
        ),
        TileItem(
          id = "download",
          label = "Скачать и установить обновление",
          onActivate = { startDownload(latest) }
        ),
        TileItem(
          id = "recheck",
          label = "Проверить ещё раз",
          onActivate = { checkForUpdates() }
        ),
      ))
    } else {
      Announcer.get(this).announce(
        "Установлена версия $currentName, сборка $currentCode. На сервере та же версия. У вас последняя версия."
      )
      showItems(listOf(
        currentVersionTile(),
        TileItem(
          id = "recheck",
          label = "Проверить ещё раз",
          onActivate = { checkForUpdates() }
        ),
      ))
    }
  }

  private fun onCheckFailed(e: Exception) {
    // Uses the exception class's simple name when the message is null or blank, so the spoken
    // reason is never empty.
    val message = "Не удалось связаться с сервером обновлений. " +
      "Причина: ${e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName}. " +
      "Нажмите, чтобы обновить."
    Announcer.get(this).announce("Установлена версия $currentName, сборка $currentCode. $message")
    showItems(listOf(
      currentVersionTile(),
      TileItem(id = "recheck", label = message, onActivate = { checkForUpdates() }),
    ))
  }

  /**
   * A progress tile whose label shows how much of the download is done;
   * activating it does nothing.
   */
  private fun downloadingTile(percent: Int) = TileItem(
    id = "downloading",
    label = "$percent% скачано",
    onActivate = {}
  )

  private fun startDownload(latest: RemoteVersion) {
    // Set before any network work, so it stays true even if the download fails; the retry tile
    // calls this method again directly.
    flowStarted = true
    Announcer.get(this).announce("Скачиваю обновление")
    showItems(listOf(downloadingTile(0), currentVersionTile()))

    // Starts at the moment of the request, so no progress update can appear within the first 2
    // seconds.
    var lastShownAt = System.currentTimeMillis()
    thread {
      try {
        val apk = UpdateClient.downloadApk(this, latest.downloadUrl) { percent ->
          // Throttle to one visible update per 2 seconds.
          val now = System.currentTimeMillis()
          // Callbacks inside the 2-second window are dropped, not queued. With the last update at
          // 0 ms, 1500 ms is skipped and 2100 ms is shown. A final 100% can be dropped, but
          // onDownloaded replaces the page anyway.
          if (now - lastShownAt < 2000) return@downloadApk
          lastShownAt = now
          mainHandler.post { showItems(listOf(downloadingTile(percent), currentVersionTile())) }
        }
        // Posted after any progress posts from the callback, so it runs after them on the main
        // looper and its page wins.
        mainHandler.post { onDownloaded(apk) }
      } catch (e: Exception) {
        // Same reason fallback as onCheckFailed. Here the retry tile is placed before the version
        // tile, matching the progress page's order.
        val message = "Не удалось скачать обновление. " +
          "Причина: ${e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName}. " +
          "Нажмите, чтобы попробовать снова."
        mainHandler.post {
          Announcer.get(this).announce(message)
          showItems(listOf(
            TileItem(id = "retry", label = message, onActivate = { startDownload(latest) }),
            currentVersionTile(),
          ))
        }
      }
    }
  }

  private fun onDownloaded(file: File) {
    Announcer.get(this).announce(
      "Обновление скачано. Откроется системное окно установки — подтвердите установку."
    )
    showItems(listOf(
      currentVersionTile(),
      installTile(file),
    ))
    // Launched immediately after the page is built. If it only shows the permission page, the
    // install tile on that page lets the user try again.
    launchInstall(file)
  }

  /** Opens the installer for the downloaded [file] again. */
  private fun installTile(file: File) = TileItem(id = "install", label = "Установить", onActivate = { launchInstall(file) })

  private fun launchInstall(file: File) {
    // Without the unknown-sources permission, the installer intent is not sent. The page offers
    // the settings screen, and keeps the Install tile for when the user comes back from it.
    if (!packageManager.canRequestPackageInstalls()) {
      Announcer.get(this).announce("Нужно разрешить установку обновлений в системных настройках")
      showItems(listOf(
        currentVersionTile(),
        TileItem(
          id = "grant",
          label = "Разрешить установку обновлений",
          onActivate = {
            startActivity(
              Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
              )
            )
          }
        ),
        installTile(file),
      ))
      return
    }

    // The authority must match a FileProvider declared for this package whose paths cover the
    // downloaded file; otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, "application/vnd.android.package-archive")
      // Gives the installer temporary read access to the content URI; without it, it cannot open
      // the file.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent)
  }

  /**
   * The single place where pages change: the entire tile list is replaced each time, then focus is
   * set if nothing has it.
   */
  private fun showItems(items: List<TileItem>) {
    grid.setItems(items)
    grid.focusFirstIfNone()
  }
}
