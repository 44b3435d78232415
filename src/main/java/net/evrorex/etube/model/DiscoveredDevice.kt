package net.evrorex.etube.model

/**
 * A radio in the list: where it answers (host and port), what it last reported ([status],
 * [stations]) and what its service announced in its TXT record.
 */
data class DiscoveredDevice(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val status: DeviceStatus? = null,
    val stations: List<Station> = emptyList(),
    val isDemo: Boolean = false,
    val failedPolls: Int = 0,
    val txtName: String? = null,
    val txtModel: String? = null,
    val txtFirmware: String? = null,
    val txtCarrier: String? = null,
) {
    /** The radio's HTTP address, or null while it has no host. */
    val baseUrl: String? get() = if (host.isNotEmpty()) "http://$host:$port" else null

    // The live status first, then the TXT record, then what the device has at all.
    val displayName: String get() = status?.deviceName?.ifEmpty { null } ?: txtName ?: name
    val displayModel: String get() = status?.deviceModel?.ifEmpty { null } ?: txtModel ?: ""
    val displayFirmware: String get() = status?.firmware?.ifEmpty { null } ?: txtFirmware ?: ""

    /** The name of preset [id], or null when that slot has none. */
    fun stationName(id: Int): String? = stations.firstOrNull { it.id == id }?.name?.ifEmpty { null }

    val assignedStations: List<Station> get() = stations.filter { it.isOnDial() }
    val nonEmptyStations: List<Station> get() = stations.filterNot { it.isEmpty() }
}
