/*
 * Builds the app's home screen as a tile grid with one tile per module in FeatureRegistry, in
 * registry order. Each tile decides when tapped whether to open the module itself or a stub
 * screen. onCreate also asks for any missing call and contacts permissions. Each onResume may
 * speak where the user is, then restores grid focus.
 */
package com.melrevan.assistant.home

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import com.melrevan.assistant.core.feature.FeatureRegistry
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.ui.StubFeatureActivity
import com.melrevan.assistant.core.ui.tiles.TileGridView
import com.melrevan.assistant.core.ui.tiles.TileItem
import com.melrevan.assistant.core.util.PermissionUtils
import com.melrevan.assistant.settings.installSettingsEntry

/**
 * Единый экран приложения: строится из [FeatureRegistry].
 * Новый модуль добавляется в реестр – и здесь появится плитка сам.
 *
 * Если не выданы разрешения на телефон и контакты, они запрашиваются при создании экрана.
 */
class HomeActivity : GamepadActivity() {

    /**
     * Assigned in onCreate; reading it earlier, including through getTileGrid, throws because it
     * is lateinit.
     */
    private lateinit var grid: TileGridView

    override fun getTileGrid(): TileGridView = grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        grid = TileGridView(this)
        setContentView(FrameLayout(this).apply { addView(grid) })

        // isReady is checked inside onActivate, so readiness is judged at tap time, not when the
        // grid is built. A module that becomes ready later opens for real without rebuilding the
        // tiles.
        val items = FeatureRegistry.modules.map { module ->
            TileItem(
                id = module.id,
                label = module.announcedTitle,
                // Модуль, который ещё не готов, открывает заглушку со своим названием.
                onActivate = {
                    startActivity(
                        if (module.isReady(this)) module.launchIntent(this)
                        else Intent(this, StubFeatureActivity::class.java)
                            .putExtra(StubFeatureActivity.EXTRA_TITLE, module.announcedTitle)
                    )
                },
            )
        }
        grid.setItems(items)
        grid.installSettingsEntry(this)

        // Запрашиваем телефонию и контакты, если ещё не выданы.
        val needed = listOfNotNull(
            if (!PermissionUtils.has(this, Manifest.permission.ANSWER_PHONE_CALLS))
                Manifest.permission.ANSWER_PHONE_CALLS else null,
            if (!PermissionUtils.has(this, Manifest.permission.READ_CONTACTS))
                Manifest.permission.READ_CONTACTS else null,
        )
        // listOfNotNull drops the null slots, so needed lists only missing permissions. If
        // contacts are already granted, only ANSWER_PHONE_CALLS is requested. If both are granted,
        // no dialog is shown.
        if (needed.isNotEmpty()) {
            // The request code 6001 tags this request so its result can be told apart from other
            // permission requests.
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), REQUEST_CALL_PERMISSIONS)
        }
    }

    override fun onResume() {
        super.onResume()
        // Speaks only when this activity is the root of its task. When it sits above another
        // activity in the same task, nothing is announced here.
        if (isTaskRoot) {
            val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            // With the keyguard still locked, the user hears the longer warning that the screen is
            // shown over the lock screen.
            val text = if (keyguard.isKeyguardLocked) {
                "Телефон всё ещё заблокирован. " +
                    "Главный экран приложения открыт поверх экрана блокировки."
            } else {
                "Главный экран"
            }
            Announcer.get(this).announce(text)
        }
        // Runs on every resume, whether or not anything was spoken.
        grid.focusFirstIfNone()
    }

    private companion object {
        const val REQUEST_CALL_PERMISSIONS = 6001
    }
}
