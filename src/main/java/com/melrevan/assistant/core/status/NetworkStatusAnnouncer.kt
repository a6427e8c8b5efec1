/*
 * Builds one spoken summary of cellular, Wi-Fi and Bluetooth state and passes it to the shared
 * Announcer. announceStatus calls the three phrase builders in that fixed order and joins their
 * results with ". ". The cellular part may trigger a runtime permission request on the hosting
 * activity, in which case it speaks a retry hint instead of carrier data. The other parts fall
 * back to fixed phrases when a system service is absent or, for Bluetooth, a SecurityException is
 * thrown.
 */
package com.melrevan.assistant.core.status

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.util.PermissionUtils

class NetworkStatusAnnouncer(
    private val activity: Activity
) {

    fun announceStatus() {
        val parts = listOf(
            cellularPhrase(),
            wifiPhrase(),
            bluetoothPhrase()
        )
        val phrase = parts.joinToString(separator = ". ")
        Announcer.get(activity).announce(phrase)
    }

    /**
     * Without READ_PHONE_STATE it requests the permission under code 4001 and returns a hint; the
     * request is not awaited, so carrier details can only be spoken on a later announceStatus
     * call.
     */
    private fun cellularPhrase(): String {
        if (!PermissionUtils.has(activity, Manifest.permission.READ_PHONE_STATE)) {
            PermissionUtils.request(activity, Manifest.permission.READ_PHONE_STATE, REQUEST_READ_PHONE_STATE)
            return "Нет разрешения на информацию о сети. Разрешите доступ в системном диалоге и повторите"
        }
        val subscriptionManager = activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        // A SecurityException while listing subscriptions is treated like having no SIM and yields
        // the not-found phrase.
        val activeSubscriptions = try {
            subscriptionManager?.activeSubscriptionInfoList
        } catch (security: SecurityException) {
            null
        }
        if (activeSubscriptions.isNullOrEmpty()) {
            return "СИМ-карта не найдена"
        }

        val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Produces one "carrier, signal" entry per active subscription, joined with ". "; a null
        // or blank carrier name uses the unknown-operator phrase.
        return activeSubscriptions.joinToString(separator = ". ") { subscription ->
            val carrier = subscription.carrierName?.toString()?.takeIf { it.isNotBlank() } ?: "неизвестный оператор"
            val signalPhrase = signalLevelPhrase(telephonyManager, subscription.subscriptionId)
            "$carrier, $signalPhrase"
        }
    }

    private fun signalLevelPhrase(telephonyManager: TelephonyManager, subscriptionId: Int): String {
        // getSignalStrength exists only from API 28, so older versions get a fixed unavailable
        // phrase.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return "уровень сигнала недоступен на этой версии Android"
        }

        val level = try {
            // On P and Q the unscoped manager is used, so every SIM entry there reports the level
            // of the default subscription.
            val scopedTelephonyManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                telephonyManager.createForSubscriptionId(subscriptionId)
            } else {
                telephonyManager
            }
            scopedTelephonyManager.signalStrength?.level
        } catch (security: SecurityException) {
            null
        }

        // SignalStrength levels run 0 to 4; e.g. level 3 gives the "good" phrase and 4 falls to
        // the else branch.
        return when {
            level == null -> "уровень сигнала неизвестен"
            level <= 0 -> "сигнал очень слабый"
            level == 1 -> "сигнал слабый"
            level == 2 -> "сигнал средний"
            level == 3 -> "сигнал хороший"
            else -> "сигнал отличный"
        }
    }

    private fun wifiPhrase(): String {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) return "Вай-фай: неизвестно"

        val network = connectivityManager.activeNetwork
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
        // Only the default active network is checked, so having no network or a non-Wi-Fi default
        // reads as not connected.
        val connected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

        return if (connected) "Вай-фай подключён" else "Вай-фай не подключён"
    }

    private fun bluetoothPhrase(): String {
        return try {
            // getDefaultAdapter returns null on devices without Bluetooth; any SecurityException
            // from the adapter maps to the unknown phrase.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            when {
                adapter == null -> "Блютуз не поддерживается"
                adapter.isEnabled -> "Блютуз включён"
                else -> "Блютуз выключен"
            }
        } catch (security: SecurityException) {
            "Блютуз: неизвестно"
        }
    }

    private companion object {
        const val TAG = "NetworkStatusAnnouncer"
        const val REQUEST_READ_PHONE_STATE = 4001
    }
}
