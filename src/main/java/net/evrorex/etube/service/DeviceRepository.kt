/*
 * Finds devices advertising the "_ech81._tcp" DNS-SD service, keeps them in a StateFlow list,
 * polls each one over HTTP through a cached DeviceClient, and publishes a network state taken from
 * connectivity callbacks. startScanning acquires the multicast lock, registers the network
 * callback, starts discovery and starts a two-second list poll, and stopScanning undoes these
 * steps. On API 34 and above each found service gets its own ServiceInfoCallback. Below that
 * level, resolves run one at a time through a queue. A device that is not a demo device is dropped
 * after three consecutive failed polls, and a demo device can be added with a client that answers
 * through an interceptor.
 */
package net.evrorex.etube.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.net.Inet4Address
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.evrorex.etube.model.DeviceStatus
import net.evrorex.etube.model.DiscoveredDevice
import net.evrorex.etube.model.NetworkState

/**
 * Once destroy has cancelled the scope and shut down the executor, the repository cannot be
 * started again, because new launches in the cancelled scope do not run.
 */
class DeviceRepository(private val context: Context) {

    private val _devices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val devices: StateFlow<List<DiscoveredDevice>> = _devices.asStateFlow()

    private val _networkState = MutableStateFlow(NetworkState.NoNetwork)
    val networkState: StateFlow<NetworkState> = _networkState.asStateFlow()

    private val nsdManager by lazy { context.getSystemService(Context.NSD_SERVICE) as NsdManager }
    private val wifiManager by lazy {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }
    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Holds a value only between acquireMulticastLock and releaseMulticastLock, which means only
     * while scanning.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /** The state of each network the callback reports; the best of them is published. */
    private val networkStates = ConcurrentHashMap<Network, NetworkState>()
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * A single thread delivers the ServiceInfoCallback updates for every service, so they arrive
     * one at a time and in order.
     */
    private val nsdExecutor = Executors.newSingleThreadExecutor()

    /**
     * Coroutines run on the main thread, and the SupervisorJob keeps one failed child from
     * cancelling the other polls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Values are stored as Any and are unregistered only after the version and type check in
     * removeServiceCallback.
     */
    private val serviceCallbacks = ConcurrentHashMap<String, Any>()
    private val clients = ConcurrentHashMap<String, DeviceClient>()
    private var listPollJob: Job? = null
    private var focusedPollJob: Job? = null
    /**
     * The list poll skips this id, so the focused device is polled only by the 500 ms loop.
     */
    private var focusedDeviceId: String? = null

    private var demoInterceptor: DemoInterceptor? = null
    private var demoRadio: DemoRadio? = null

    fun getDemoRadio(): DemoRadio? = demoRadio

    /**
     * The client is cached per id and dropped when the device's address changes. Only demo devices
     * get the interceptor. The fallback URL matches the one used in startDemo.
     */
    fun getClient(device: DiscoveredDevice): DeviceClient =
        clients.getOrPut(device.id) {
            // This factory runs only when the id has no cached client, because startDemo stores
            // the demo client under its id in advance.
            DeviceClient(
                device.baseUrl ?: "http://etube-demo.local:80",
                if (device.isDemo) demoInterceptor else null,
            )
        }

    fun startScanning() {
        // Already scanning: the list screen resumes again each time it comes back into view.
        if (listPollJob != null) return
        // The lock is taken before discovery starts so that the device receives the multicast mDNS
        // traffic that discovery depends on.
        acquireMulticastLock()
        observeNetwork()
        startDiscovery()
        startListPolling()
    }

    /**
     * listPollJob is reset to null here, so the guard in startScanning lets a later call start
     * everything again.
     */
    fun stopScanning() {
        stopDiscovery()
        listPollJob?.cancel(); listPollJob = null
        stopFocusedPolling()
        releaseMulticastLock()
        stopNetworkObserver()
    }

    /**
     * Any earlier focused loop is replaced, so only one device is polled at the 500 ms rate. The
     * loop keeps running until stopFocusedPolling or stopScanning is called, and it does not need
     * scanning to be active.
     */
    fun startFocusedPolling(deviceId: String) {
        focusedDeviceId = deviceId
        focusedPollJob?.cancel()
        focusedPollJob = scope.launch {
            while (isActive) {
                pollDevice(deviceId)
                delay(500)
            }
        }
    }

    fun stopFocusedPolling() {
        focusedPollJob?.cancel(); focusedPollJob = null; focusedDeviceId = null
    }

    /**
     * stopScanning runs first, so the callbacks, the lock and the jobs are released before the
     * scope and the executor are shut down.
     */
    fun destroy() {
        stopScanning()
        scope.cancel()
        nsdExecutor.shutdown()
    }

    // ── NSD Discovery ─────────────────────────────────────────────────────────

    private fun startDiscovery() {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}

            // On API 34 and above the service stays registered and reports address changes. Older
            // versions need a one-shot resolve, which the queue handles.
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                val id = deviceId(serviceInfo)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    registerServiceInfoCallback(id, serviceInfo)
                } else {
                    enqueueResolve(id, serviceInfo)
                }
            }

            // The callback is unregistered as well as the entry being removed, so no update for
            // this id can add the device back afterwards.
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                val id = deviceId(serviceInfo)
                removeServiceCallback(id)
                removeDevice(id)
            }
        }
        discoveryListener = listener
        try {
            // A failure to start is ignored. stopDiscovery still attempts the stop later and
            // ignores any failure from that too.
            nsdManager.discoverServices("_ech81._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {}
    }

    private fun stopDiscovery() {
        discoveryListener?.let {
            try { nsdManager.stopServiceDiscovery(it) } catch (_: Exception) {}
        }
        discoveryListener = null
        // This iterates over a snapshot of the keys, because each call removes its own entry from
        // the map.
        serviceCallbacks.keys.toList().forEach { removeServiceCallback(it) }
    }

    /**
     * For example, the name "Kitchen" with the type "_ech81._tcp" gives the id
     * "Kitchen._ech81._tcp".
     */
    private fun deviceId(info: NsdServiceInfo) =
        "${info.serviceName}.${info.serviceType}"

    private fun registerServiceInfoCallback(id: String, serviceInfo: NsdServiceInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        val callback = object : NsdManager.ServiceInfoCallback {
            override fun onServiceUpdated(info: NsdServiceInfo) {
                // An IPv4 address is preferred. An IPv6 address is wrapped in brackets so it can
                // go into a URL. With no address at all the update is skipped.
                val addr = info.hostAddresses.firstOrNull { it is Inet4Address }
                    ?: info.hostAddresses.firstOrNull() ?: return
                val host = when (addr) {
                    is Inet4Address -> addr.hostAddress ?: return
                    else -> "[${addr.hostAddress}]"
                }
                val port = info.port
                addOrUpdateDevice(id, info.serviceName, host, port, info.attributes)
                // The device is polled at once instead of waiting up to two seconds for the list
                // poll.
                scope.launch { pollDevice(id) }
            }
            override fun onServiceLost() {
                removeDevice(id)
                removeServiceCallback(id)
            }
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {}
            override fun onServiceInfoCallbackUnregistered() {}
        }
        // Any earlier registration for the same id is removed first, so repeated onServiceFound
        // calls do not pile up callbacks.
        removeServiceCallback(id)
        serviceCallbacks[id] = callback
        try {
            nsdManager.registerServiceInfoCallback(serviceInfo, nsdExecutor, callback)
        } catch (_: Exception) {}
    }

    // ── NsdManager.resolveService() fallback (below API 34) ──────────────────

    private val resolveQueue = LinkedList<Pair<String, NsdServiceInfo>>()
    /**
     * This flag is true while a resolveService call is outstanding. The next resolve starts only
     * from the previous listener's callback.
     */
    private var isResolving = false

    private fun enqueueResolve(id: String, serviceInfo: NsdServiceInfo) {
        synchronized(resolveQueue) {
            resolveQueue.add(id to serviceInfo)
            if (!isResolving) processNextResolve()
        }
    }

    /**
     * The head of the queue is taken under the lock. An empty queue clears isResolving, so the
     * next enqueueResolve starts the chain again.
     */
    private fun processNextResolve() {
        val next = synchronized(resolveQueue) {
            if (resolveQueue.isEmpty()) { isResolving = false; return }
            isResolving = true
            resolveQueue.poll()
        }
        val (id, info) = next
        nsdManager.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                processNextResolve()
            }
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // With no host the device is skipped, but the queue still moves on. Every path
                // calls processNextResolve, because otherwise isResolving would stay true and the
                // queue would stall.
                val host = serviceInfo.host?.hostAddress ?: run { processNextResolve(); return }
                val port = serviceInfo.port
                // Resolved services pass no TXT attributes, so the txt fields keep their earlier
                // values.
                addOrUpdateDevice(id, serviceInfo.serviceName, host, port, null)
                scope.launch { pollDevice(id) }
                processNextResolve()
            }
        })
    }

    // ── Device list management ────────────────────────────────────────────────

    private fun addOrUpdateDevice(
        id: String,
        name: String,
        host: String,
        port: Int,
        attrs: Map<String, ByteArray?>?,
    ) {
        _devices.update { current ->
            // deduplicate: if another entry has the same host+port but different id, remove it
            val duplicate = current.filter { it.id != id && it.host == host && it.port == port }
            duplicate.forEach { removeServiceCallback(it.id); clients.remove(it.id) }

            val filtered = current.filter { it.id !in duplicate.map { d -> d.id } }
            val existing = filtered.find { it.id == id }
            // A client built for the old address would keep polling it.
            if (existing != null && (existing.host != host || existing.port != port)) clients.remove(id)
            val updated = DiscoveredDevice(
                id = id,
                name = name,
                host = host,
                port = port,
                status = existing?.status,
                stations = existing?.stations ?: emptyList(),
                isDemo = false,
                failedPolls = existing?.failedPolls ?: 0,
                txtName = attrs?.txt("name") ?: existing?.txtName,
                txtModel = attrs?.txt("model") ?: existing?.txtModel,
                txtFirmware = attrs?.txt("firmware") ?: attrs?.txt("version") ?: existing?.txtFirmware,
                txtCarrier = attrs?.txt("carrier") ?: existing?.txtCarrier,
            )
            // An existing entry is replaced where it stands, which keeps the list order. A new
            // entry is appended to the end.
            if (existing != null) filtered.map { if (it.id == id) updated else it }
            else filtered + updated
        }
    }

    /**
     * The client is dropped as well, so a rediscovery builds a new client for the current address.
     * Service callbacks are left alone here.
     */
    private fun removeDevice(id: String) {
        _devices.update { current -> current.filter { it.id != id } }
        clients.remove(id)
    }

    /**
     * Nothing happens when the id has no registered callback.
     */
    private fun removeServiceCallback(id: String) {
        val callback = serviceCallbacks.remove(id) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            callback is NsdManager.ServiceInfoCallback) {
            try { nsdManager.unregisterServiceInfoCallback(callback) } catch (_: Exception) {}
        }
    }

    // ── Polling ───────────────────────────────────────────────────────────────

    private fun startListPolling() {
        // Every two seconds one child coroutine is launched per listed device, except the focused
        // one. The loop does not wait for these children, so a slow poll can overlap the next
        // round.
        listPollJob = scope.launch {
            while (isActive) {
                _devices.value.forEach { device ->
                    if (device.id != focusedDeviceId) {
                        launch { pollDevice(device.id) }
                    }
                }
                delay(2_000)
            }
        }
    }

    /**
     * A successful poll resets failedPolls to 0, and it loads the stations only when the snapshot
     * had none. Each failure adds one. For example, failedPolls 2 gives failCount 3, which removes
     * a device that is not a demo device.
     */
    private suspend fun pollDevice(deviceId: String) {
        val device = _devices.value.find { it.id == deviceId } ?: return
        val client = getClient(device)
        try {
            val status = client.fetchStatus()
            updateDeviceStatus(deviceId, status)
            if (device.stations.isEmpty()) loadStationsForDevice(deviceId)
        } catch (_: Exception) {
            // The entry is read again because the snapshot taken before the request may be out of
            // date.
            val current = _devices.value.find { it.id == deviceId } ?: return
            val failCount = current.failedPolls + 1
            if (failCount >= 3 && !current.isDemo) {
                removeDevice(deviceId)
            } else {
                // Demo devices only count their failures and are never removed here.
                _devices.update { list ->
                    list.map { if (it.id == deviceId) it.copy(failedPolls = failCount) else it }
                }
            }
        }
    }

    private fun updateDeviceStatus(deviceId: String, status: DeviceStatus) {
        _devices.update { current ->
            current.map { device ->
                if (device.id == deviceId) device.copy(status = status, failedPolls = 0)
                else device
            }
        }
    }

    /**
     * Any failure is ignored, and the stations already stored stay as they were.
     */
    suspend fun loadStationsForDevice(deviceId: String) {
        val device = _devices.value.find { it.id == deviceId } ?: return
        val client = getClient(device)
        try {
            val stations = client.fetchStations()
            _devices.update { current ->
                current.map { d -> if (d.id == deviceId) d.copy(stations = stations) else d }
            }
        } catch (_: Exception) {}
    }

    /**
     * The stations are reloaded first, and then the status is refreshed.
     */
    suspend fun reloadAfterMutation(deviceId: String) {
        loadStationsForDevice(deviceId)
        pollDevice(deviceId)
    }

    /**
     * Unlike the list poll, this also polls the focused device once.
     */
    fun refreshAll() {
        scope.launch {
            _devices.value.forEach { launch { pollDevice(it.id) } }
        }
    }

    // ── Demo device toggle ────────────────────────────────────────────────────

    fun startDemo() {
        val radio = DemoRadio()
        val interceptor = DemoInterceptor(radio)
        demoRadio = radio
        demoInterceptor = interceptor
        val id = "demo._ech81._tcp"
        val client = DeviceClient("http://etube-demo.local:80", interceptor)
        // The client is cached before the device is listed, so getClient returns this client with
        // its interceptor and never builds a plain one.
        clients[id] = client
        val demoDevice = DiscoveredDevice(id = id, name = "eTube Demo Radio", host = "etube-demo.local", port = 80, isDemo = true)
        _devices.update { it + demoDevice }
        scope.launch { pollDevice(id) }
    }

    /**
     * removeDevice also drops the cached client, so nothing keeps a reference to the cleared
     * interceptor.
     */
    fun stopDemo() {
        val id = "demo._ech81._tcp"
        removeDevice(id)
        demoRadio = null
        demoInterceptor = null
    }

    fun isDemoActive(): Boolean = _devices.value.any { it.isDemo }

    fun hasRealDevices(): Boolean = _devices.value.any { !it.isDemo }

    // ── Network observation ───────────────────────────────────────────────────

    private fun observeNetwork() {
        // Only networks that have the INTERNET capability are reported.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Wi-Fi or Ethernet counts as Wifi whether or not it is validated. Any other
                // transport needs validation to count as CellularOnly, and everything else counts
                // as NoNetwork.
                networkStates[network] = if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    NetworkState.Wifi
                } else if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    NetworkState.CellularOnly
                } else {
                    NetworkState.NoNetwork
                }
                publishNetworkState()
            }
            override fun onLost(network: Network) {
                networkStates.remove(network)
                publishNetworkState()
            }
        }
        networkCallback = callback
        connectivityManager.registerNetworkCallback(request, callback)
    }

    private fun stopNetworkObserver() {
        networkCallback?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        networkCallback = null
        // The per-network map is cleared, so a later observeNetwork starts from the reports of the
        // new callback only.
        networkStates.clear()
    }

    // NetworkState lists the states best first.
    private fun publishNetworkState() {
        // The state with the lowest ordinal across all tracked networks is published. With no
        // networks tracked, the result is NoNetwork.
        _networkState.value = networkStates.values.minByOrNull { it.ordinal } ?: NetworkState.NoNetwork
    }

    // ── Multicast lock ────────────────────────────────────────────────────────

    private fun acquireMulticastLock() {
        // A new reference-counted lock is created on each scan start. Each acquire needs its own
        // release.
        multicastLock = wifiManager.createMulticastLock("etube_mdns").also {
            it.setReferenceCounted(true)
            it.acquire()
        }
    }

    private fun releaseMulticastLock() {
        // The lock is released only if it is held, so calling this when nothing was acquired does
        // nothing.
        multicastLock?.let { if (it.isHeld) it.release() }
        multicastLock = null
    }

    companion object {
        // TXT record value as UTF-8, or null when missing or empty
        private fun Map<String, ByteArray?>.txt(key: String): String? {
            val bytes = this[key] ?: return null
            val str = String(bytes, Charsets.UTF_8)
            return str.ifEmpty { null }
        }
    }
}
