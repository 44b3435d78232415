package net.evrorex.etube.ui

import net.evrorex.etube.model.DiscoveredDevice
import net.evrorex.etube.model.FirmwareInfo
import net.evrorex.etube.service.FirmwareService

/** The catalog's updates for [device], newest first: the rule of the view model's availableFirmware. */
fun List<FirmwareInfo>.matchingImages(device: DiscoveredDevice): List<FirmwareInfo> =
    device.status?.let { FirmwareService.updatesFor(this, it.deviceModel, it.firmware) } ?: emptyList()

fun List<FirmwareInfo>.hasUpdate(device: DiscoveredDevice): Boolean = matchingImages(device).isNotEmpty()
