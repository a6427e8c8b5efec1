/*
 * Base class for the phone tests. Before each test it registers in-memory SQLite providers under
 * the contacts, call log and SMS authorities, grants the phone permissions and lets a
 * speech-recognition intent resolve; after each test it closes the providers' databases. Helpers
 * insert rows, build the activity a tile started, wait for a screen's background load and play
 * through a dictation. Each TableProvider subclass fixes a table and its columns, and the contacts
 * one also answers number lookups.
 */
package com.melrevan.assistant.features.phone

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony
import android.speech.RecognizerIntent
import android.view.KeyEvent
import com.melrevan.assistant.AppTest
import com.melrevan.assistant.core.ui.tiles.TileItem
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Host for the phone tests: the contacts, call log and SMS providers a device has (Robolectric
 * has none), the permissions granted, and a speech recognizer that resolves.
 */
abstract class PhoneTest : AppTest() {

    /**
     * Kept so each provider's database can be closed after the test.
     */
    private val providers = mutableListOf<TableProvider>()

    @Before
    fun phoneHost() {
        // Registered under the real authorities, so the app's content resolver calls reach these
        // providers.
        providers += Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        providers += Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        providers += Robolectric.setupContentProvider(SmsProvider::class.java, Telephony.Sms.CONTENT_URI.authority)
        // All granted up front; a test denies one to check that path.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG,
        )
        // Lets an ACTION_RECOGNIZE_SPEECH intent resolve to an activity, so the app finds a
        // recognizer.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "test.voice"; name = "test.voice.Recognizer" } },
        )
    }

    @After
    fun closeHost() = providers.forEach { it.close() }

    fun row(uri: Uri, vararg values: Pair<String, Any>) {
        // Every value is stored as a string; SQLite's INTEGER affinity turns a Long date such as t
        // + 1000 back into an integer in columns declared INTEGER.
        app.contentResolver.insert(uri, ContentValues().apply { values.forEach { (k, v) -> put(k, v.toString()) } })
    }

    fun contact(name: String, number: String) = row(Phone.CONTENT_URI, Phone.DISPLAY_NAME to name, Phone.NUMBER to number)

    /** Builds the screen a tile has just started, from the intent it started. */
    fun <T : Activity> follow(type: Class<T>): ActivityController<T> {
        // Returns the controller, unlike launch, so a test can pause, resume or dictate on the
        // screen.
        val intent = nextStarted()!!
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The tiles once the screen's background load has replaced its "loading" tile. */
    fun Activity.loadedTiles(): List<TileItem> {
        // At most 500 rounds with a 10 ms sleep each, about five seconds, before failing.
        repeat(500) {
            idle()
            val items = grid().items()
            // Returns as soon as no tile has the loading id, which also holds for an empty grid.
            if (items.none { it.id == "loading" }) return items
            Thread.sleep(10)
        }
        error("still loading")
    }

    /**
     * Y, the beep, then the recognizer answers [text]. The recognizer covers the screen, so the
     * screen stops and resumes around its result, as on a device.
     */
    fun ActivityController<out Activity>.dictate(text: String) {
        get().press(KeyEvent.KEYCODE_BUTTON_Y)
        // The recognizer request is expected only after this 300 ms idle.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val request = nextStarted()!!
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.action)
        // Paused and stopped before the result, as when the recognizer covers the screen.
        pause().stop()
        // The recognizer answers with a single result, text.
        shadowOf(get()).receiveResult(
            request, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text)),
        )
        restart().resume()
        idle()
    }
}

/** One in-memory SQLite table (columns as "name [TYPE]"), queried with the caller's projection, selection, arguments and order. */
abstract class TableProvider(private val table: String, vararg columns: String) : ContentProvider() {
    /**
     * Closes the in-memory database; PhoneTest calls it after each test.
     */
    fun close() = db.close()

    /**
     * create(null) gives an in-memory database; columns are joined as given, so "date INTEGER"
     * keeps its type and bare names have none.
     */
    private val db = SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE $table (${columns.joinToString()})") }

    override fun onCreate() = true
    /**
     * Projection, selection, arguments and sort go straight to SQLite, with no grouping.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query(table, projection, selection, args, null, null, sort)
    /**
     * Returns the URI it was given, not one with a row id.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = uri.also { db.insert(table, null, values) }
    override fun getType(uri: Uri): String? = null
    /**
     * Deletes and updates change nothing and report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Phone rows; `phone_lookup/<number>` finds the names of a number. */
class ContactsProvider : TableProvider("phones", Phone.DISPLAY_NAME, Phone.NUMBER) {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        if (uri.pathSegments.first() == "phone_lookup") {
            super.query(uri, projection, "${Phone.NUMBER} = ?", arrayOf(uri.lastPathSegment!!), null)
        } else super.query(uri, projection, selection, args, sort)
}

/**
 * Type and date are INTEGER, so sorting by date is numeric.
 */
class CallLogProvider : TableProvider(
    "calls", CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, "${CallLog.Calls.TYPE} INTEGER", "${CallLog.Calls.DATE} INTEGER",
)

/**
 * Date, read and type are INTEGER, so they sort and compare as numbers.
 */
class SmsProvider : TableProvider(
    "sms", Telephony.Sms.ADDRESS, Telephony.Sms.BODY, "${Telephony.Sms.DATE} INTEGER", "${Telephony.Sms.READ} INTEGER",
    "${Telephony.Sms.TYPE} INTEGER",
)
