/*
 * Edits one radio's carrier and volume, finding the device by id in the view model's devices flow
 * and leaving through onBack once that id is gone. The kHz text is parsed to Hz on every
 * recomposition. Save passes the Hz value to viewModel.setCarrier, whose callback stores a Result.
 * That Result is shown below the field as the achieved value or as viewModel.errorMessage. The
 * volume slider appears only once the device has a status, and it calls setVolume when a drag
 * ends.
 */
package net.evrorex.etube.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import net.evrorex.etube.R
import net.evrorex.etube.service.FrequencyFormatter
import net.evrorex.etube.viewmodel.DeviceScannerViewModel
import kotlin.math.roundToInt

/**
 * The radio's setup: its carrier (intermediate frequency), entered in kHz and snapped by the
 * radio to its tuning step, and its volume.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadioSetupScreen(viewModel: DeviceScannerViewModel, deviceId: String, onBack: () -> Unit) {
    // Each new emission of the devices list recomposes the screen, so the current carrier and
    // volume follow the latest status.
    val devices by viewModel.devices.collectAsState()
    val device = devices.firstOrNull { it.id == deviceId }
    var input by remember { mutableStateOf("") }
    // The last answer to a carrier change: the value the radio achieved (Hz), or the error message.
    var result by remember { mutableStateOf<Result<Int>?>(null) }

    // A missing device sends the screen back once. LaunchedEffect runs onBack after composition
    // rather than during it, and return skips the rest of the body.
    if (device == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    val status = device.status

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.radio_setup)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            Text(
                stringResource(R.string.intermediate_frequency),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            )
            (status?.ifHz ?: status?.carrierHz)?.let {
                // ifHz is preferred to carrierHz; when both are null, no current-value line is
                // shown.
                Text(stringResource(R.string.carrier_now, FrequencyFormatter.formatKHz(it)), style = MaterialTheme.typography.bodyMedium)
            }
            // kHz with an optional fraction; an empty or non-numeric field is not sent.
            val hz = input.trim().replace(',', '.').toDoubleOrNull()?.let { (it * 1000).roundToInt() }
            // The hz value parsed above works like this: " 455,5 " trims, becomes 455.5 and gives
            // 455500 Hz, while "abc" or an empty field gives null and disables Save.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text(stringResource(R.string.frequency)) },
                placeholder = { Text(stringResource(R.string.if_hint)) },
                supportingText = { Text(stringResource(R.string.if_range)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            // The return@Button guard repeats the enabled check. Each callback replaces result, so
            // only the latest answer is shown.
            Button(
                onClick = {
                    viewModel.setCarrier(device, hz ?: return@Button) { result = it }
                },
                enabled = hz != null,
            ) { Text(stringResource(R.string.save)) }
            // A failure shows viewModel.errorMessage in the error color, and a success shows the
            // achieved Hz in the normal text color.
            result?.let { r ->
                Text(
                    r.exceptionOrNull()?.let { viewModel.errorMessage(it, device) }
                        ?: stringResource(R.string.achieved_value, r.getOrThrow()),
                    color = if (r.isSuccess) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            Text(
                stringResource(R.string.carrier_footer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // The slider needs status.volume and status.maxvolume, so it stays hidden until the
            // radio has reported a status.
            if (status != null) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
                // setVolume receives the slider position rounded to an Int.
                VolumeRow(status.volume, status.maxvolume) { viewModel.setVolume(it, device) }
            }
        }
    }
}

/** A slider from 0 to [max]; the new volume is sent when the drag ends. */
@Composable
private fun VolumeRow(volume: Int, max: Int, onSet: (Int) -> Unit) {
    // The slider's own position, seeded from the radio's volume and kept across recompositions.
    var value by remember { mutableFloatStateOf(volume.toFloat()) }
    // Set by the first onValueChange and cleared in onValueChangeFinished. While it is true,
    // volume updates from the radio do not move the thumb.
    var dragging by remember { mutableStateOf(false) }
    // Follow the radio's volume unless the slider is being dragged.
    LaunchedEffect(volume, dragging) { if (!dragging) value = volume.toFloat() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        // steps = max - 1 snaps the thumb to each integer: max 15 gives 14 inner stops and 16
        // positions from 0 to 15. coerceAtLeast keeps steps from going negative when max is 0.
        Slider(
            value = value,
            onValueChange = { dragging = true; value = it },
            onValueChangeFinished = { dragging = false; onSet(value.roundToInt()) },
            valueRange = 0f..max.toFloat(),
            steps = (max - 1).coerceAtLeast(0),
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // Shows the live drag position, not the volume the radio last confirmed.
        Text(value.roundToInt().toString(), style = MaterialTheme.typography.bodyMedium)
    }
}
