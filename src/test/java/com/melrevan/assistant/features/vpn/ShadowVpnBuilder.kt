package com.melrevan.assistant.features.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Host shadow: VpnService.Builder's string overloads parse with Android's
 * `InetAddress.parseNumericAddress`, which the host JVM lacks. These parse the numeric address
 * with the JVM and hand it to the Builder's own InetAddress overloads. Robolectric's own
 * `establish()` gives no descriptor (null, the app's "no system permission" branch); a test that
 * needs a tunnel sets [tun], a host file standing in for the TUN device.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor? = tun

    companion object {
        var tun: ParcelFileDescriptor? = null
    }
}
