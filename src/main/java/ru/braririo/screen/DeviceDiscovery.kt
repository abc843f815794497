/*
 * Publishes this device over DNS-SD through Android's NsdManager and browses for peers of the same
 * service type. Each peer that resolves becomes a SavedDevice passed to the scan callback.
 * Listener callbacks post onto the main looper, where the queue, seen set and resolving flag are
 * updated, and found services are resolved one at a time by next. A scan ends after 8 seconds, or
 * with finished called at once if discovery fails to start. close is final: afterwards advertise
 * and scan return immediately.
 */
package ru.braririo.screen

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.ArrayDeque

class DeviceDiscovery(context: Context) : Closeable {
    /**
     * Throws NullPointerException if the NSD system service is unavailable.
     */
    private val manager = context.getSystemService(NsdManager::class.java)!!
    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<NsdServiceInfo>()
    private val seen = mutableSetOf<String>()
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * Set by scan and cleared by close, so services resolved after close reach no callback.
     */
    private var result: ((SavedDevice) -> Unit)? = null
    private var resolving = false
    private var closed = false

    fun advertise(pin: String, nearbyPairing: Boolean = false) {
        // Only the first call per instance registers; later calls return early.
        if (closed || registration != null) return
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) = Unit
            override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) = Unit
        }
        registration = listener
        NsdServiceInfo().apply {
            // Only the first 8 chars of pin go into the service name. The full pin goes into the
            // "id" attribute, which next reads back and checks as 64 uppercase hex digits.
            serviceName = "BRARIRIO-${pin.take(8)}"
            serviceType = TYPE
            port = ContentWire.PORT
            setAttribute("id", pin)
            setAttribute("version", "1.1.0")
            // Capped at 64 chars, the same upper bound transcript puts on a name.
            setAttribute("name", "${Build.MANUFACTURER} ${Build.MODEL}".take(64))
            if (nearbyPairing) setAttribute("pair", "sas1")
        }.also { manager.registerService(it, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    fun scan(found: (SavedDevice) -> Unit, finished: () -> Unit) {
        if (closed || discovery != null) return
        result = found
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(type: String, error: Int) {
                // Posting runs close and finished on the main looper, like the other callbacks.
                main.post {
                    close()
                    finished()
                }
            }
            override fun onStopDiscoveryFailed(type: String, error: Int) = Unit
            override fun onDiscoveryStarted(type: String) = Unit
            override fun onDiscoveryStopped(type: String) = Unit
            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onServiceFound(info: NsdServiceInfo) {
                main.post {
                    // Deduplicates by service name and caps a scan at 32 distinct names. Later
                    // services are ignored even if earlier ones failed to resolve.
                    if (!closed && seen.size < 32 && seen.add(info.serviceName)) {
                        queue += info
                        next()
                    }
                }
            }
        }
        discovery = listener
        try {
            manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: RuntimeException) {
            close()
            finished()
            return
        }
        // The timeout fires only if nothing closed first, and close also removes this pending
        // post, so finished runs at most once per path.
        main.postDelayed({ if (!closed) { close(); finished() } }, 8000L)
    }

    // Resolves queued services one at a time.
    private fun next() {
        // Keeps one resolve outstanding. Each callback clears resolving and calls next to take the
        // following queued service.
        if (closed || resolving || queue.isEmpty()) return
        resolving = true
        try {
            manager.resolveService(queue.removeFirst(), object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
                    main.post {
                        resolving = false
                        next()
                    }
                }

                override fun onServiceResolved(info: NsdServiceInfo) {
                    main.post {
                        resolving = false
                        // After close, resolved services are discarded and the resolve chain
                        // stops.
                        if (closed) return@post
                        // A bad id, wrong port or failure in Wire.localIpv4 throws inside
                        // runCatching. That service is skipped and resolution continues.
                        runCatching {
                            val id = info.attributes["id"]?.toString(Charsets.US_ASCII)
                            // Services with no "id" attribute are skipped silently.
                            if (id != null) {
                                require(id.matches(Regex("[0-9A-F]{64}")) && info.port == ContentWire.PORT)
                                val ip = Wire.localIpv4(info.host?.hostAddress.orEmpty())
                                // The display name is the fixed label plus the first 6 id chars;
                                // an id starting "A1B2C3" gives "Телевизор A1B2C3".
                                result?.invoke(SavedDevice(id, "Телевизор ${id.take(6)}", ip))
                            }
                        }
                        next()
                    }
                }
            })
        } catch (e: RuntimeException) {
            // The service was already removed from the queue before the call threw, so the posted
            // next moves on to the following one.
            resolving = false
            main.post { next() }
        }
    }

    override fun close() {
        closed = true
        // Drops pending posts, including the 8-second timeout, so finished is not called after an
        // explicit close.
        main.removeCallbacksAndMessages(null)
        queue.clear()
        result = null
        // Errors from stopping discovery or unregistering are swallowed, so close can be called
        // repeatedly.
        discovery?.let { runCatching { manager.stopServiceDiscovery(it) } }
        discovery = null
        registration?.let { runCatching { manager.unregisterService(it) } }
        registration = null
    }

    companion object { const val TYPE = "_braririo-screen._tcp." }
}
