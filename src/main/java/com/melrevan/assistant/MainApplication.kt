/*
 * Application subclass whose startup eagerly obtains the shared Announcer before any activity or
 * service is created.
 */
package com.melrevan.assistant

import android.app.Application
import com.melrevan.assistant.core.tts.Announcer

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Create the announcer up front
        Announcer.get(this)
    }
}
