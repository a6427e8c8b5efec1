/*
 * Immutable value holder pairing a numeric version code with its name, notes and download URL;
 * equality compares all four fields.
 */
package com.melrevan.assistant.update

data class RemoteVersion(
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val downloadUrl: String
)
