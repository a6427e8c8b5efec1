// Stand-in for libv2ray, the Xray core library (an AAR that no registry serves). Only the members
// the app calls. It runs no proxy: startLoop checks the config JSON and reports start-up to the
// handler, and measureOutboundDelay times a real TCP connect to the config's outbound server.
package libv2ray

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/** What the core reports back to the app. */
interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(status: Long, message: String): Long
}

/** One core instance, driven by [startLoop] and [stopLoop]. */
class CoreController internal constructor(private val handler: CoreCallbackHandler) {

    @Volatile
    var isRunning = false
        private set

    /** Checks [config] and starts; throws when it is not a config the core can run. */
    fun startLoop(config: String, tunFd: Int) {
        val json = JSONObject(config)
        val outbounds = json.getJSONArray("outbounds")
        require(outbounds.length() > 0) { "no outbounds" }
        json.getJSONArray("inbounds")
        Libv2ray.firstServer(json)
        isRunning = true
        handler.startup()
        handler.onEmitStatus(0, "started, tun fd $tunFd")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        handler.shutdown()
    }
}

object Libv2ray {

    private const val CONNECT_TIMEOUT_MS = 5_000

    /** The real core keeps its data files in [path]; this stand-in has none to keep. */
    fun initCoreEnv(path: String, key: String) {}

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    /**
     * Milliseconds a TCP connect to the first outbound's server takes. [url] (the page the real
     * core fetches through the outbound) is not fetched. Throws when the server cannot be reached.
     */
    fun measureOutboundDelay(config: String, url: String): Long {
        val (host, port) = firstServer(JSONObject(config))
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
        return (System.nanoTime() - start) / 1_000_000
    }

    /** Host and port of the first outbound with a server list (vnext or servers). */
    internal fun firstServer(config: JSONObject): Pair<String, Int> {
        val outbounds = config.getJSONArray("outbounds")
        for (i in 0 until outbounds.length()) {
            val settings = outbounds.getJSONObject(i).optJSONObject("settings") ?: continue
            val list = settings.optJSONArray("vnext") ?: settings.optJSONArray("servers") ?: continue
            val server = list.getJSONObject(0)
            return server.getString("address") to server.getInt("port")
        }
        throw IllegalArgumentException("no outbound server in config")
    }
}
