/*
 * Fakes the device contacts provider for tests: insert appends a display-name and number pair to
 * an in-memory list, and query returns a cursor of the stored names whose number has the same
 * digits as the request URI's last path segment. Update and delete change nothing and report zero
 * rows.
 */
package com.melrevan.assistant.core.service

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup

/**
 * The device's contacts provider, which Robolectric does not have: phones inserted with a display
 * name and a number, looked up through [PhoneLookup.CONTENT_FILTER_URI] by the number's digits.
 */
class TestContactsProvider : ContentProvider() {

    /**
     * Name and number pairs in insertion order; the list's size also becomes the id at the end of
     * each inserted URI.
     */
    private val phones = mutableListOf<Pair<String, String>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // A null ContentValues throws here; a missing key is stored as null.
        phones += values!!.getAsString(Phone.DISPLAY_NAME) to values.getAsString(Phone.NUMBER)
        // The returned URI ends with the new count, so the first insert gives .../1 and the second
        // .../2.
        return Uri.withAppendedPath(uri, phones.size.toString())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // Only digits are compared, so a lookup of "+7 (900) 111" becomes "7900111" and matches a
        // stored "79001 11"; a URI with no path segment throws.
        val digits = uri.lastPathSegment!!.filter(Char::isDigit)
        // Without a projection the cursor has a single display-name column.
        val cursor = MatrixCursor(projection ?: arrayOf(PhoneLookup.DISPLAY_NAME))
        // Each matching phone adds one row; every requested column other than the display name is
        // filled with null.
        phones.filter { it.second.filter(Char::isDigit) == digits }
            .forEach { (name, _) -> cursor.addRow(projection.orEmpty().map { if (it == PhoneLookup.DISPLAY_NAME) name else null }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Updates and deletes are accepted but change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
