/*
 * Shows the detail page for the device whose id matches deviceId, reading the device list and
 * per-device update progress from the view model as Compose state. The page has four parts: what
 * is playing now, the dial frequency with any off-tune detail, links to other screens, and device
 * actions (rename, firmware update, factory reset). Each action first opens a confirmation dialog
 * driven by a remembered Boolean flag. Update and reset then pass a callback to the view model,
 * and the Boolean it delivers is stored so a second dialog can report success or failure. If the
 * device is no longer in the list, the screen calls onBack instead of drawing anything.
 */
package net.evrorex.etube.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.evrorex.etube.R
import net.evrorex.etube.model.TuningState
import net.evrorex.etube.service.FrequencyFormatter
import net.evrorex.etube.viewmodel.DeviceScannerViewModel

/**
 * Callers supply only the id and navigation callbacks, and the device itself is looked up again on
 * every recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailScreen(
    viewModel: DeviceScannerViewModel,
    deviceId: String,
    onBack: () -> Unit,
    onNavigateToTuning: () -> Unit,
    onNavigateToStations: () -> Unit,
    onNavigateToRadioSetup: () -> Unit,
) {
    // Each new list emitted by the view model recomposes the screen, so renames and status changes
    // appear without any extra wiring.
    val devices by viewModel.devices.collectAsState()
    // If several devices share an id, the first one in list order is used.
    val device = devices.firstOrNull { it.id == deviceId }
    val updateProgress by viewModel.updateProgress.collectAsState()
    // These flags choose which confirmation dialog is shown; remember keeps them across
    // recompositions while the screen stays in composition.
    var showRenameDialog by remember { mutableStateOf(false) }
    var showUpdateDialog by remember { mutableStateOf(false) }
    var showResetDialog by remember { mutableStateOf(false) }
    var resetResult by remember { mutableStateOf<Boolean?>(null) }
    var updateResult by remember { mutableStateOf<Boolean?>(null) }

    // A missing device, for example one removed from the list while this screen is open, sends the
    // user back.
    if (device == null) {
        // The Unit key makes onBack run once when this branch enters composition, not on every
        // recomposition. The return then skips all UI below, which needs a non-null device.
        LaunchedEffect(Unit) { onBack() }
        return
    }

    // status can be null; every section below checks it separately, and a null status shows
    // "nothing playing" and no dial line.
    val status = device.status
    // A null result means no update is offered, which hides both the update item and its
    // confirmation dialog.
    val firmware = viewModel.availableFirmware(device)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(device.displayName) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Only this icon has a content description; the list icons below pass null
                        // because their text labels already describe them.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // Now Playing section
            Text(
                text = stringResource(R.string.now_playing),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            )
            // Playing details need both a status and an active stream; any other case falls
            // through to the "nothing playing" text.
            if (status != null && status.isStreaming) {
                Text(status.stationName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                // Streams with an empty title show only the station name.
                if (status.title.isNotEmpty()) {
                    Text(
                        status.title,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                Text(
                    stringResource(R.string.nothing_playing),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // Radio dial info
            if (status != null && status.hasDial) {
                // The dial row appears only when the status reports a dial; the else-branch covers
                // a status without one.
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.dial), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                    Spacer(modifier = Modifier.width(8.dp))
                    // A null frequency is formatted as 0 rather than hiding the row.
                    Text(FrequencyFormatter.formatKHz(status.dialRfHz ?: 0), style = MaterialTheme.typography.bodyMedium)
                }
                val tuning = status.tuningState
                // Only the OffTune state adds a detune line; other tuning states show just the
                // frequency.
                if (tuning is TuningState.OffTune) {
                    // The preset's station name comes from the device; if it returns null, a
                    // fallback string formatted with the preset id is used instead.
                    val stationName = device.stationName(tuning.presetId) ?: stringResource(R.string.preset_fallback, tuning.presetId)
                    val detune = FrequencyFormatter.formatDetuneKHz(tuning.detuneHz)
                    // The sign of detuneHz picks the wording: for example, +2000 uses the "above"
                    // format, while -2000, and also exactly 0, use the "below" format.
                    val tuningText = if (tuning.detuneHz > 0) {
                        stringResource(R.string.above_format, detune, stationName)
                    } else {
                        stringResource(R.string.below_format, detune, stationName)
                    }
                    Text(tuningText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            } else if (status != null) {
                Spacer(modifier = Modifier.height(4.dp))
                // Reached when a status exists but reports no dial; a null status shows nothing
                // here.
                Text(stringResource(R.string.dial_not_detected), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))

            // Navigation
            ListItem(
                headlineContent = { Text(stringResource(R.string.tuning)) },
                leadingContent = {
                    Icon(Icons.Default.Radio, contentDescription = null, modifier = Modifier.size(22.dp))
                },
                modifier = Modifier.clickable(onClick = onNavigateToTuning),
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.stations)) },
                leadingContent = {
                    Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(22.dp))
                },
                modifier = Modifier.clickable(onClick = onNavigateToStations),
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.radio_setup)) },
                leadingContent = {
                    Icon(Icons.Default.Tune, contentDescription = null, modifier = Modifier.size(22.dp))
                },
                modifier = Modifier.clickable(onClick = onNavigateToRadioSetup),
            )

            HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))

            // Device info section
            Text(
                stringResource(R.string.device),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(bottom = 8.dp),
            )

            // Rename
            ListItem(
                headlineContent = { Text(stringResource(R.string.rename_radio)) },
                leadingContent = {
                    Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(22.dp))
                },
                modifier = Modifier.clickable { showRenameDialog = true },
            )

            // Firmware update
            if (firmware != null) {
                // The label includes the offered version, and tapping opens the confirmation
                // dialog rather than starting the update at once.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.update_to, firmware.version)) },
                    leadingContent = {
                        Icon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(22.dp))
                    },
                    modifier = Modifier.clickable { showUpdateDialog = true },
                )
                // The bar shows only while the progress map holds an entry for this device's id,
                // and it is drawn nested under the update item.
                val progress = updateProgress[device.id]
                if (progress != null) {
                    // The lambda form lets the indicator read the value when it draws; progress is
                    // passed as is, with no clamping here.
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    )
                }
            }

            // Factory reset
            ListItem(
                headlineContent = { Text(stringResource(R.string.factory_reset)) },
                leadingContent = {
                    Icon(
                        Icons.Default.DeleteForever,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                },
                modifier = Modifier.clickable { showResetDialog = true },
            )

            // The footer uses the device's display model and firmware strings, the same firmware
            // text shown in the update confirmation.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                stringResource(R.string.model_firmware_format, device.displayModel, device.displayFirmware),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Rename dialog
    if (showRenameDialog) {
        // The field starts from the current display name. Because this remember sits inside the
        // if, the field resets each time the dialog reopens.
        var name by remember { mutableStateOf(device.displayName) }
        // OK closes the dialog before calling setName, and it is disabled while the name is blank,
        // including whitespace-only names; no trimming is done here.
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRenameDialog = false
                        viewModel.setName(name, device)
                    },
                    enabled = name.isNotBlank(),
                ) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { showRenameDialog = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.rename)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.name)) },
                    singleLine = true,
                )
            },
        )
    }

    // Firmware update confirmation
    if (showUpdateDialog && firmware != null) {
        // Shown only while firmware is still non-null. Confirming hides the dialog and starts the
        // update; the callback's Boolean becomes updateResult, which opens the result dialog.
        AlertDialog(
            onDismissRequest = { showUpdateDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showUpdateDialog = false
                    viewModel.updateFirmware(device, firmware) { updateResult = it }
                }) { Text(stringResource(R.string.update)) }
            },
            dismissButton = {
                TextButton(onClick = { showUpdateDialog = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.firmware_update)) },
            text = {
                Text(stringResource(
                    R.string.update_confirm,
                    device.displayName, device.displayFirmware, firmware.version,
                ))
            },
        )
    }

    // On success the dialog shows only a title; on failure it adds an explanatory message.
    // Dismissing it in either way sets the result back to null.
    updateResult?.let { success ->
        AlertDialog(
            onDismissRequest = { updateResult = null },
            confirmButton = {
                TextButton(onClick = { updateResult = null }) { Text(stringResource(R.string.ok)) }
            },
            title = { Text(if (success) stringResource(R.string.firmware_update) else stringResource(R.string.update_failed)) },
            text = {
                if (!success) Text(stringResource(R.string.update_failed_message))
            },
        )
    }

    // Factory reset confirmation
    if (showResetDialog) {
        // Demo devices get their own warning text. The confirm button uses the error color to mark
        // the action as destructive.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetDialog = false
                        viewModel.factoryReset(device) { resetResult = it }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource(R.string.reset)) }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.factory_reset)) },
            text = {
                Text(stringResource(if (device.isDemo) R.string.demo_reset_message else R.string.reset_message))
            },
        )
    }

    // This dialog opens when the reset callback stores a result, and dismissing it clears the
    // result.
    resetResult?.let { success ->
        AlertDialog(
            onDismissRequest = { resetResult = null },
            confirmButton = {
                TextButton(onClick = { resetResult = null }) { Text(stringResource(R.string.ok)) }
            },
            title = { Text(if (success) stringResource(R.string.reset_complete) else stringResource(R.string.reset_failed)) },
            text = {
                Text(stringResource(when {
                    // The demo case is listed first because when takes the first matching branch;
                    // otherwise demo devices would receive the ordinary success message.
                    success && device.isDemo -> R.string.demo_reset_done
                    success -> R.string.reset_done_message
                    else -> R.string.reset_failed_message
                }))
            },
        )
    }
}
