/*
 * Shows the list of discovered radios and keeps the scanner running only while the screen is
 * resumed. RadiosScreen collects four flows from the view model: devices, network state, firmware
 * catalog and per-device update progress. When no device is known, it shows a network-dependent
 * empty state with a demo button. Otherwise it renders one row per device. Each row gets an update
 * badge from the catalog, an upload bar from the progress map keyed by device id, and a status
 * line chosen by StatusLine from the device's tuning state.
 */
package net.evrorex.etube.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import net.evrorex.etube.R
import net.evrorex.etube.model.DiscoveredDevice
import net.evrorex.etube.model.NetworkState
import net.evrorex.etube.model.TuningState
import net.evrorex.etube.service.FrequencyFormatter
import net.evrorex.etube.viewmodel.DeviceScannerViewModel

/**
 * Home screen: a live list of reachable etube devices. Scanning runs while
 * the screen is resumed and stops when it's paused. "Try Demo" starts the
 * demo via [DeviceScannerViewModel.startDemo]; while a demo is active the
 * top bar offers to stop it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadiosScreen(
    viewModel: DeviceScannerViewModel,
    onDeviceTap: (deviceId: String) -> Unit,
) {
    // Each collectAsState recomposes the screen whenever its flow emits, so the list, badges and
    // progress bars follow the view model without manual refresh.
    val devices by viewModel.devices.collectAsState()
    val networkState by viewModel.networkState.collectAsState()
    val firmwareCatalog by viewModel.firmwareCatalog.collectAsState()
    val updateProgress by viewModel.updateProgress.collectAsState()
    // viewModel.isDemoActive is no state that Compose observes; taken from the collected list, the top
    // bar follows the demo.
    val isDemoActive = devices.any { it.isDemo }

    // Scan only while resumed.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on lifecycleOwner means a new owner disposes the old observer and registers a fresh
    // one. Adding an observer to an already resumed lifecycle replays ON_RESUME, so scanning
    // starts at once in that case.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.startScanning()
                Lifecycle.Event.ON_PAUSE -> viewModel.stopScanning()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops lifecycle events from reaching the view model
        // after this screen leaves composition. Scanning itself is not stopped here, only by
        // ON_PAUSE.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.tab_radios)) },
                actions = {
                    if (isDemoActive) {
                        // Once stopDemo drops the demo devices from the list, isDemoActive turns
                        // false and this button disappears on the next recomposition.
                        TextButton(onClick = { viewModel.stopDemo() }) {
                            Text(stringResource(R.string.end_demo))
                        }
                    }
                },
            )
        },
    ) { inner ->
        if (devices.isEmpty()) {
            // An empty list means no device is reachable yet. The padding from the Scaffold keeps
            // the content clear of the top bar.
            EmptyRadiosState(
                networkState = networkState,
                onTryDemo = { viewModel.startDemo() },
                modifier = Modifier.padding(inner),
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(inner)) {
                // Keys tie each row's composition state to the device id, so rows survive
                // reordering. LazyColumn throws if two devices share an id.
                items(devices, key = { it.id }) { device ->
                    DeviceListItem(
                        device = device,
                        hasUpdate = firmwareCatalog.hasUpdate(device),
                        updateVersion = firmwareCatalog.matchingImages(device).firstOrNull()?.version,
                        uploadProgress = updateProgress[device.id],
                        onClick = { onDeviceTap(device.id) },
                    )
                }
            }
        }
    }
}

/** Content when no device is reachable. */
@Composable
private fun EmptyRadiosState(
    networkState: NetworkState,
    onTryDemo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Exhaustive over the three network states; the pair is destructured into headline and
        // body text. For example, CellularOnly shows the no-Wi-Fi pair, while Wifi shows the
        // "still searching" pair.
        val (title, message) = when (networkState) {
            NetworkState.NoNetwork ->
                stringResource(R.string.no_network) to stringResource(R.string.no_network_message)
            NetworkState.CellularOnly ->
                stringResource(R.string.no_wifi) to stringResource(R.string.no_wifi_message)
            NetworkState.Wifi ->
                stringResource(R.string.searching_radios) to stringResource(R.string.searching_message)
        }
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            message,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(24.dp))
        // The demo button appears in every network state, so the demo works even with no network
        // at all.
        Button(onClick = onTryDemo) { Text(stringResource(R.string.try_demo)) }
    }
}

/**
 * One clickable row per device: a name line with optional demo and update badges, a status line, a
 * model and firmware line, and an upload bar while an update is in progress.
 */
@Composable
private fun DeviceListItem(
    device: DiscoveredDevice,
    hasUpdate: Boolean,
    updateVersion: String?,
    uploadProgress: Float?,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(device.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (device.isDemo) {
                Spacer(Modifier.width(8.dp))
                Badge(containerColor = MaterialTheme.colorScheme.primary) {
                    Text(stringResource(R.string.demo))
                }
            }
            // Both checks are needed because hasUpdate and updateVersion come from separate
            // catalog calls. Only when both hold is a version available to print.
            if (hasUpdate && updateVersion != null) {
                Spacer(Modifier.width(8.dp))
                // Update badges use a fixed orange rather than a theme color, so they look the
                // same in every theme.
                Badge(containerColor = Color(0xFFFF9800)) {
                    Text("v$updateVersion", fontSize = 10.sp)
                }
            }
        }

        Spacer(Modifier.height(2.dp))

        val status = device.status
        // A null status means the device has not reported yet, so the row shows an italic
        // "connecting" text instead of a status line.
        if (status == null) {
            Text(
                stringResource(R.string.connecting),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontStyle = FontStyle.Italic,
            )
        } else {
            StatusLine(device)
        }

        Spacer(Modifier.height(2.dp))
        // Model and firmware are shown together on one small line, separated by a bullet, for
        // example "Model • v1.2".
        Text(
            text = "${device.displayModel} • v${device.displayFirmware}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The indicator reads the value through a lambda, so only the bar redraws as progress
        // changes. It expects a fraction from 0 to 1.
        if (uploadProgress != null) {
            Spacer(Modifier.height(4.dp))
            LinearProgressIndicator(
                progress = { uploadProgress },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // The divider sits outside the clickable Column, so taps on it do not open the device.
    HorizontalDivider()
}

/**
 * The status text under a radio's name. While streaming on tune it shows the
 * station and, if present, the current title on the same line.
 */
@Composable
private fun StatusLine(device: DiscoveredDevice) {
    // StatusLine renders nothing for a device without status, which matches the caller showing
    // "connecting" in that case.
    val status = device.status ?: return
    when (val tuning = status.tuningState) {
        is TuningState.OnTune -> if (status.isStreaming) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Radio, contentDescription = null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text(
                    status.stationName,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // With an empty title only the station is shown; otherwise a music icon and the
                // title follow on the same line.
                if (status.title.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    Icon(Icons.Default.MusicNote, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(
                        status.title,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
        } else {
            Text(stringResource(R.string.ready), style = MaterialTheme.typography.bodyMedium)
        }
        is TuningState.OffTune -> {
            // The preset's name comes from the device's own station list. If that lookup returns
            // null, a fallback string formatted with the preset id is used instead.
            val presetName = device.stationName(tuning.presetId)
                ?: stringResource(R.string.preset_fallback, tuning.presetId)
            // The detune in hertz is formatted as kilohertz by FrequencyFormatter, then placed
            // with the preset name into the off-tune template.
            Text(
                stringResource(
                    R.string.tuning_off,
                    FrequencyFormatter.formatDetuneKHz(tuning.detuneHz),
                    presetName,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        is TuningState.BetweenStations ->
            Text(stringResource(R.string.between_stations), style = MaterialTheme.typography.bodyMedium)
        is TuningState.NoDial -> if (status.isStreaming) {
            // With no dial but an active stream, only the station name is shown, without the icon
            // row used for OnTune.
            Text(status.stationName, style = MaterialTheme.typography.bodyMedium)
        } else {
            Text(stringResource(R.string.dial_not_detected), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
