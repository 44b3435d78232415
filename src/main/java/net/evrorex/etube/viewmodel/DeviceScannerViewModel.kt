/*
 * Keeps Android UI state for the radios found on the network by wrapping one DeviceRepository,
 * re-exposing its device and network flows and forwarding scan, demo and polling calls to it. Most
 * device commands run in viewModelScope in the same order: get a client for the device, send the
 * command, call reloadAfterMutation for that device id, then report to the caller's callback. The
 * view model also holds its own state, the firmware catalog and per-device upload progress, and
 * offers radio-browser search and readable text for thrown errors. onCleared destroys the
 * repository, so it lives exactly as long as the view model.
 */
package net.evrorex.etube.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.evrorex.etube.model.DeviceError
import net.evrorex.etube.model.DiscoveredDevice
import net.evrorex.etube.model.FirmwareInfo
import net.evrorex.etube.model.NetworkState
import net.evrorex.etube.model.RadioBrowserStation
import net.evrorex.etube.service.DeviceRepository
import net.evrorex.etube.service.FirmwareService
import net.evrorex.etube.service.RadioBrowserClient

class DeviceScannerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Public, so callers share the same repository instance whose scanning and polling this class
     * starts and whose destroy runs in onCleared.
     */
    val repository = DeviceRepository(application.applicationContext)
    val devices: StateFlow<List<DiscoveredDevice>> = repository.devices
    val networkState: StateFlow<NetworkState> = repository.networkState

    private val firmwareService = FirmwareService()

    private val _firmwareCatalog = MutableStateFlow<List<FirmwareInfo>>(emptyList())
    val firmwareCatalog: StateFlow<List<FirmwareInfo>> = _firmwareCatalog.asStateFlow()

    /**
     * Maps a device id to the latest value from uploadFirmware's progress callback; an id has an
     * entry only while its upload is running.
     */
    private val _updateProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val updateProgress: StateFlow<Map<String, Float>> = _updateProgress.asStateFlow()

    /**
     * Builds the user agent from the app version name, for example "eTubeRadio/1.0 (Android)" when
     * the version lookup falls back.
     */
    private val radioBrowser = RadioBrowserClient("eTubeRadio/${getVersionName(application)} (Android)")

    /**
     * These are plain getters re-read from the repository on each access, not flows, so nothing is
     * notified when they change.
     */
    val hasRealDevices: Boolean get() = repository.hasRealDevices()
    val isDemoActive: Boolean get() = repository.isDemoActive()

    /**
     * Every call launches a new catalog fetch, so repeated starts fetch the catalog again.
     */
    fun startScanning() {
        repository.startScanning()
        viewModelScope.launch {
            fetchFirmwareCatalog()
        }
    }

    fun stopScanning() = repository.stopScanning()

    fun refreshAll() = repository.refreshAll()

    fun startDemo() = repository.startDemo()
    fun stopDemo() = repository.stopDemo()

    fun startFocusedPolling(deviceId: String) = repository.startFocusedPolling(deviceId)
    fun stopFocusedPolling() = repository.stopFocusedPolling()

    // Device name

    fun setName(name: String, device: DiscoveredDevice, onResult: (Boolean) -> Unit = {}) {
        // Any exception from getClient, setName or the reload is caught and reported as false;
        // true comes only after the reload has finished.
        viewModelScope.launch {
            try {
                val client = repository.getClient(device)
                client.setName(name)
                repository.reloadAfterMutation(device.id)
                onResult(true)
            } catch (_: Exception) {
                onResult(false)
            }
        }
    }

    // Volume

    fun setVolume(volume: Int, device: DiscoveredDevice) {
        // Unlike the other commands, this one does not reload the device, and any failure is
        // dropped with no callback.
        viewModelScope.launch {
            try {
                val client = repository.getClient(device)
                client.setVolume(volume)
            } catch (_: Exception) {}
        }
    }

    // Playback

    fun playStation(id: Int, device: DiscoveredDevice, onResult: (Result<Unit>) -> Unit = {}) {
        // The failure Result carries the exception, so the caller can pass it to errorMessage for
        // a readable message.
        viewModelScope.launch {
            try {
                val client = repository.getClient(device)
                client.playStation(id)
                repository.reloadAfterMutation(device.id)
                onResult(Result.success(Unit))
            } catch (e: Exception) {
                onResult(Result.failure(e))
            }
        }
    }

    // Station storage

    fun saveStation(
        device: DiscoveredDevice,
        id: Int,
        name: String,
        url: String,
        onResult: (Result<Unit>) -> Unit = {},
    ) {
        // Reports success only after the device has been reloaded, so the devices flow already
        // shows the saved station.
        viewModelScope.launch {
            try {
                val client = repository.getClient(device)
                client.saveStation(id, name, url)
                repository.reloadAfterMutation(device.id)
                onResult(Result.success(Unit))
            } catch (e: Exception) {
                onResult(Result.failure(e))
            }
        }
    }

    fun deleteStation(device: DiscoveredDevice, id: Int, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val client = repository.getClient(device)
                client.deleteStation(id)
                repository.reloadAfterMutation(device.id)
                onResult(Result.success(Unit))
            } catch (e: Exception) {
                onResult(Result.failure(e))
            }
        }
    }

    // Assign / Unassign

    fun assignStation(
        device: DiscoveredDevice,
        id: Int,
        onResult: (Result<Pair<String, Int>>) -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val client = repository.getClient(device)
                val result = client.assign(id)
                repository.reloadAfterMutation(device.id)
                // The name comes from the device snapshot passed in, not from the reloaded one;
                // for an id of 3 with no known station, the name is "preset 3".
                val name = device.stationName(id) ?: "preset $id"
                // Pairs the station name with the rfHz value from assign's result.
                onResult(Result.success(name to result.rfHz))
            } catch (e: Exception) {
                onResult(Result.failure(e))
            }
        }
    }

    fun unassignStation(
        device: DiscoveredDevice,
        id: Int,
        onResult: (Result<String>) -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val client = repository.getClient(device)
                client.unassign(id)
                repository.reloadAfterMutation(device.id)
                // Uses the same name fallback as assignStation, read from the snapshot passed in.
                val name = device.stationName(id) ?: "preset $id"
                onResult(Result.success(name))
            } catch (e: Exception) {
                onResult(Result.failure(e))
            }
        }
    }

    /** Puts preset [stationId] on the radio's current dial position and plays it. */
    fun assignAndPlay(deviceId: String, stationId: Int, name: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                // first throws when no device has this id; the catch turns that into false, like
                // any failure of assign or play.
                val device = devices.value.first { it.id == deviceId }
                val client = repository.getClient(device)
                // Assign runs before play, and a failed assign skips both the play and the reload.
                client.assign(stationId)
                client.playStation(stationId)
                repository.reloadAfterMutation(deviceId)
                onResult(true)
            } catch (_: Exception) {
                onResult(false)
            }
        }
    }

    // Carrier

    fun setCarrier(device: DiscoveredDevice, hz: Int, onResult: (Result<Int>) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val client = repository.getClient(device)
                // Reports the value setCarrier returns, not the requested hz.
                val achieved = client.setCarrier(hz)
                repository.reloadAfterMutation(device.id)
                onResult(Result.success(achieved))
            } catch (e: Exception) {
                onResult(Result.failure(e))
            }
        }
    }

    // Factory reset

    fun factoryReset(device: DiscoveredDevice, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val client = repository.getClient(device)
                client.factoryReset()
                // Reset the demo radio's state as well.
                if (device.isDemo) repository.getDemoRadio()?.reset()
                // The reload runs after the demo reset, so it picks up the reset demo state.
                repository.reloadAfterMutation(device.id)
                onResult(true)
            } catch (_: Exception) {
                onResult(false)
            }
        }
    }

    // Demo dial

    fun setDemoDial(loHz: Int) {
        // Sets the demo dial at once, outside the coroutine; this does nothing when no demo radio
        // exists.
        repository.getDemoRadio()?.setDialLo(loHz)
        // This id must match the id the demo device has in the devices list; if no device has it,
        // the coroutine returns quietly.
        val demoId = "demo._ech81._tcp"
        viewModelScope.launch {
            try {
                val device = devices.value.find { it.id == demoId } ?: return@launch
                val client = repository.getClient(device)
                // The status returned here is discarded; the reload below is what updates the
                // devices flow.
                client.fetchStatus()
                repository.reloadAfterMutation(demoId)
            } catch (_: Exception) {}
        }
    }

    // Stations reload

    fun reloadStations(deviceId: String) {
        viewModelScope.launch {
            // This launch has no try, unlike the device commands.
            repository.loadStationsForDevice(deviceId)
        }
    }

    // Firmware

    private suspend fun fetchFirmwareCatalog() {
        // Replaces the whole catalog with whatever fetchCatalog returns.
        _firmwareCatalog.value = firmwareService.fetchCatalog()
    }

    fun availableFirmware(device: DiscoveredDevice): FirmwareInfo? {
        // Returns null while the device has no status; until the first fetch finishes, the catalog
        // is empty.
        val status = device.status ?: return null
        return firmwareService.availableUpdate(
            _firmwareCatalog.value,
            status.deviceModel,
            status.firmware,
            device.isDemo,
        )
    }

    fun updateFirmware(device: DiscoveredDevice, firmware: FirmwareInfo, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // A null download reports false before any progress entry is created.
            val data = firmwareService.downloadFirmware(firmware) ?: run { onResult(false); return@launch }
            try {
                val client = repository.getClient(device)
                // Each progress callback adds or replaces this device's entry, leaving other
                // devices' entries unchanged.
                val ok = client.uploadFirmware(data) { progress ->
                    _updateProgress.value = _updateProgress.value + (device.id to progress)
                }
                // Removes the entry before the wait, so progress disappears as soon as the upload
                // call returns.
                _updateProgress.value = _updateProgress.value - device.id
                if (ok) {
                    // Waits 10 seconds before reloading, and only after a successful upload.
                    delay(10_000)
                    repository.reloadAfterMutation(device.id)
                }
                onResult(ok)
            } catch (_: Exception) {
                // Clears the progress entry on failure as well, so no stale progress value stays
                // after an error.
                _updateProgress.value = _updateProgress.value - device.id
                onResult(false)
            }
        }
    }

    // Radio-browser

    suspend fun searchStations(term: String): List<RadioBrowserStation> {
        // Any error gives an empty list, which looks the same as a search with no matches.
        return try { radioBrowser.search(term) } catch (_: Exception) { emptyList() }
    }

    fun reportClick(stationUuid: String) = radioBrowser.reportClick(stationUuid)

    // Friendly error message for a thrown DeviceError

    fun errorMessage(e: Throwable, device: DiscoveredDevice): String {
        // Maps known DeviceError cases to fixed text; every other Throwable gets the generic
        // message.
        return when (e) {
            is DeviceError.TooCloseToPreset -> {
                // Names the conflicting preset from this device snapshot, or falls back to "preset
                // N".
                val conflictName = device.stationName(e.conflictId) ?: "preset ${e.conflictId}"
                "Too close to $conflictName. Move the dial further and try again."
            }
            is DeviceError.NoDialReading ->
                "No dial reading. The radio's oscillator isn't running — switch the radio on " +
                    "and give it a moment to warm up."
            is DeviceError.Unreachable ->
                "The radio didn't answer. Check that it is switched on."
            is DeviceError.Rejected ->
                "The radio refused the request."
            else ->
                "Something went wrong. Please try again."
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the repository's work once the view model is cleared.
        repository.destroy()
    }

    companion object {
        private fun getVersionName(application: Application): String {
            return try {
                // Falls back to "1.0" both when versionName is null and when the package lookup
                // throws.
                application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "1.0"
            } catch (_: Exception) { "1.0" }
        }
    }
}
