/*
 * Tests the voice and engine selection screens, reached from Settings, and checks what each choice
 * stores in the announcer_prefs preferences and speaks aloud. Voices and engines are supplied
 * through Robolectric shadows. Each screen is built from the intent the previous screen started,
 * so navigation is exercised too.
 */
package com.melrevan.assistant.settings

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.melrevan.assistant.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** C5: Settings → voice, and voice → engine. */
class VoiceSettingsTest : AppTest() {

    /**
     * The file name and the voice_id and engine_id keys must match the ones the app writes, or the
     * assertions read empty preferences.
     */
    private fun prefs() = app.getSharedPreferences("announcer_prefs", Context.MODE_PRIVATE)

    @Test
    fun russianOfflineVoicesAreListedAndTheChosenOneIsSaved() {
        // Of the four voices, "ru-network" needs a network connection (fifth argument true) and
        // "en-local" is not Russian. Only the two offline Russian voices may appear, with
        // very-high quality listed before normal.
        val ru = Locale("ru", "RU")
        ShadowTextToSpeech.addVoice(Voice("ru-normal", ru, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("ru-high", ru, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("ru-network", ru, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, true, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-local", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.grid().activate("voice")
        // nextStarted() returns the intent SettingsActivity launched for the "voice" tile, so the
        // voice screen gets the same extras as in the app.
        val activity = Robolectric.buildActivity(VoiceSelectionActivity::class.java, nextStarted()).setup().get()
        assertEquals(
            listOf("Сменить движок озвучки", "Русский, высокое качество", "Русский, обычное качество"),
            activity.grid().items().map { it.label },
        )

        // A voice tile's id is the Voice name, and that name is what gets saved.
        activity.grid().activate("ru-normal")
        assertEquals("ru-normal", prefs().getString("voice_id", null))
        // The rebuilt list focuses its first tile after "Готово".
        assertEquals(listOf("Готово", "Сменить движок озвучки"), spoken().takeLast(2))
        // Index 2 is the normal-quality voice, because the engine tile takes index 0 and the
        // high-quality voice index 1. The chosen tile gains the "Выбран. " prefix.
        assertEquals("Выбран. Русский, обычное качество", activity.grid().items()[2].label)
    }

    @Test
    fun chosenEngineIsSaved() {
        // The non-localised label "Пример" is what the engine list shows and speaks.
        val service = ServiceInfo().apply {
            packageName = "com.example.tts"; name = "Engine"; applicationInfo = ApplicationInfo()
            nonLocalizedLabel = "Пример"
        }
        // Registering the service for the TTS engine action makes the package manager report it as
        // an installed speech engine.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ResolveInfo().apply { serviceInfo = service },
        )
        val voices = Robolectric.buildActivity(VoiceSelectionActivity::class.java).setup().get()
        voices.grid().activate("change_engine")
        val activity = Robolectric.buildActivity(EngineSelectionActivity::class.java, nextStarted()).setup().get()

        // Engine tiles use the package name as their id, and that package name is stored as
        // engine_id.
        activity.grid().activate("com.example.tts")
        idle()
        assertEquals("com.example.tts", prefs().getString("engine_id", null))
        assertEquals(listOf("Готово", "Выбран. Пример"), spoken().takeLast(2))
        // Index 0 is correct because the engine list holds only the one registered engine.
        assertEquals("Выбран. Пример", activity.grid().items()[0].label)
    }
}
