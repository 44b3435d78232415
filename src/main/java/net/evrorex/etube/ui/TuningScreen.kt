/*
 * Shows the live tuning view for one device taken from the view model's device list, and starts
 * fast polling of that device only while the screen is resumed. The top-level composable picks the
 * device by id and leaves the screen when it disappears. When the device has a dial, it stacks
 * these parts: the strength eye, the frequency readout, a tuning caption, the dial scale, an
 * optional demo knob and the station list. The sticky dial bounds live here but are widened by
 * DialScale through a callback, so the scale survives DialScale's recompositions. Station taps run
 * one assign or clear call at a time, and the result is shown in a feedback card.
 */
package net.evrorex.etube.ui

import android.graphics.Paint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import net.evrorex.etube.R
import net.evrorex.etube.model.DeviceStatus
import net.evrorex.etube.model.DiscoveredDevice
import net.evrorex.etube.model.Station
import net.evrorex.etube.model.TuningState
import net.evrorex.etube.service.FrequencyFormatter
import net.evrorex.etube.viewmodel.DeviceScannerViewModel
import kotlin.math.roundToInt

/**
 * Recomposes whenever the view model's device list emits, so every value below is read fresh from
 * the latest DiscoveredDevice for deviceId.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TuningScreen(viewModel: DeviceScannerViewModel, deviceId: String, onBack: () -> Unit) {
    val devices by viewModel.devices.collectAsState()
    // Is null when no device in the current list has this id, for example after it drops out of
    // the scan results; that case is handled after the polling effect is set up.
    val device = devices.find { it.id == deviceId }

    // Focused fast polling while the screen is visible
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and the device id, so a change to either removes the old
    // observer and stops polling before a new observer is added. Adding the observer replays
    // events up to the current lifecycle state, so a screen that is already resumed gets ON_RESUME
    // and starts polling at once.
    DisposableEffect(lifecycleOwner, deviceId) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.startFocusedPolling(deviceId)
                Lifecycle.Event.ON_PAUSE -> viewModel.stopFocusedPolling()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Stops polling on dispose as well as on ON_PAUSE, because leaving the screen while it
            // is resumed removes the observer without any pause event reaching it.
            viewModel.stopFocusedPolling()
        }
    }

    // Returns before the Scaffold, so a missing device renders nothing. LaunchedEffect(Unit) calls
    // onBack once, not on every recomposition while the device stays missing.
    if (device == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }

    val status = device.status

    // The Boolean picks the success or failure colours and icon of the feedback card, and null
    // hides the card. It is cleared when an assign call starts and is replaced when any call
    // finishes.
    var feedbackMessage by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Holds the id of the station whose assign or clear call is running, and null when idle. Each
    // callback resets it to null whether the call succeeded or failed, and no row starts another
    // call meanwhile.
    var actionInProgress by remember { mutableStateOf<Int?>(null) }

    // Sticky dial-scale bounds (illusion of temporary maximum). Expand to the
    // widest frequencies ever seen during this session so the ticks and station
    // labels only ever spread apart (never squeeze together) as stations are added.
    var stickyLower by remember { mutableIntStateOf(0) }
    // When both bounds are 0, DialScale treats them as not set yet and uses its freshly computed
    // range; any positive value makes them act as outer limits the scale never shrinks inside.
    var stickyUpper by remember { mutableIntStateOf(0) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tuning") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) } }
            )
        }
    ) { padding ->
        if (status == null || !status.hasDial) {
            // Edge state: hide dial visuals, show informational message
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // This branch is taken when no status has arrived yet or the device reports no
                // dial, so none of the dial widgets below are composed.
                Text(stringResource(R.string.no_tuning_dial), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    stringResource(R.string.no_tuning_dial_message),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Magic Eye
                item {
                    // Receives the raw strength; MagicEye animates and clamps it itself.
                    MagicEye(
                        strength = status.tuningStrength,
                        modifier = Modifier
                            .size(112.dp)
                            .padding(top = 16.dp)
                    )
                }

                // Large dial readout
                item {
                    // A missing dial frequency is formatted as 0 rather than hiding the readout.
                    val dialFreq = status.dialRfHz ?: 0
                    Text(
                        text = FrequencyFormatter.formatKHz(dialFreq),
                        style = MaterialTheme.typography.displaySmall.copy(
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        ),
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }

                // Caption line under readout
                item {
                    val ts = status.tuningState
                    // Green is used only for OnTune. OffTune, BetweenStations and NoDial all use
                    // the theme's secondary text colour.
                    val captionColor = if (ts is TuningState.OnTune) Color(0xFF4CAF50) else MaterialTheme.colorScheme.onSurfaceVariant
                    val caption = when (ts) {
                        is TuningState.OnTune -> {
                            // Falls back to a formatted preset label when the device has no name
                            // for that preset id.
                            device.stationName(ts.presetId) ?: stringResource(R.string.preset_fallback, ts.presetId)
                        }
                        is TuningState.OffTune -> {
                            val name = device.stationName(ts.presetId) ?: stringResource(R.string.preset_fallback, ts.presetId)
                            val km = FrequencyFormatter.formatDetuneKHz(ts.detuneHz)
                            // The sign of detuneHz picks the wording: a positive value uses
                            // above_format, and zero or a negative value uses below_format. For
                            // example, -3000 gives the "below" text, with the formatted detune and
                            // the station name.
                            if (ts.detuneHz > 0) stringResource(R.string.above_format, km, name)
                            else stringResource(R.string.below_format, km, name)
                        }
                        is TuningState.BetweenStations -> stringResource(R.string.between_stations)
                        is TuningState.NoDial -> ""
                    }
                    // NoDial produces an empty caption, and that skips the Text together with its
                    // bottom padding.
                    if (caption.isNotEmpty()) {
                        Text(
                            text = caption,
                            color = captionColor,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }
                }

                // Dial / frequency-scale view
                item {
                    // The sticky bounds travel down as values and come back up through
                    // onStickyUpdate. The callback writes this screen's state, which recomposes
                    // DialScale with the widened bounds.
                    DialScale(
                        assignedStations = device.assignedStations,
                        pointerHz = status.dialRfHz ?: 0,
                        ifHz = status.ifHz ?: 0,
                        stickyLower = stickyLower,
                        stickyUpper = stickyUpper,
                        onStickyUpdate = { lo, hi -> stickyLower = lo; stickyUpper = hi },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(112.dp)
                            .padding(horizontal = 8.dp)
                    )
                }

                // Demo device: draggable tuning knob control
                if (device.isDemo) {
                    item {
                        // Composed only for demo devices; real devices are tuned only by their own
                        // knob.
                        DemoTuningKnob(viewModel, device, status)
                    }
                }

                // Intro
                item {
                    Text(
                        text = "Rotate the dial to tune. Tap a station to start it; tap #N to assign it to this preset (also work)",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp)
                    )
                }

                // Hint when no stations are assigned
                if (device.assignedStations.isEmpty()) {
                    item {
                        Text(
                            "No stations assigned yet — tap a row below to dynamically create & start",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Feedback
                feedbackMessage?.let { (success, message) ->
                    item {
                        val container = if (success) {
                            Color(0xFF1B5E20).copy(alpha = 0.2f)
                        } else {
                            Color(0xFFB71C1C).copy(alpha = 0.2f)
                        }
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                            colors = CardDefaults.cardColors(containerColor = container)
                        ) {
                            Row(
                                Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    if (success) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                                    contentDescription = null,
                                    tint = if (success) Color(0xFF4CAF50) else Color(0xFFFF5252)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(message, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }

                // Non-empty stations to tune to
                val stations = device.nonEmptyStations

                if (stations.isEmpty()) {
                    item {
                        Column(
                            modifier = Modifier.padding(32.dp).fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("No stations", fontWeight = FontWeight.Medium)
                            Text(
                                "No presets known for this device.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                } else {
                    // Rows are keyed by station id so that each row keeps its state when the list
                    // changes, and LazyColumn requires these keys to be unique.
                    items(stations, key = { it.id }) { station ->
                        val isPlaying = actionInProgress == station.id
                        // Both callbacks return at once while any call is running, so only one
                        // assign or clear can be in flight across all rows. Assign prefers the
                        // device's own name for the preset and falls back to the station's name.
                        TuningStationRow(
                            station = station,
                            isPlaying = isPlaying,
                            isLoading = isPlaying && actionInProgress != -1,
                            ifHz = status.ifHz ?: 0,
                            onAssign = {
                                if (actionInProgress != null) return@TuningStationRow
                                val name = device.stationName(station.id) ?: station.name
                                actionInProgress = station.id
                                feedbackMessage = null
                                viewModel.assignAndPlay(device.id, station.id, name) { success ->
                                    actionInProgress = null
                                    // The message uses the name resolved before the call, not the
                                    // name the device might report afterwards.
                                    feedbackMessage = if (success) true to "Assigned & playing: $name"
                                    else false to "Failed to assign/play: $name"
                                }
                            },
                            onRemove = {
                                if (actionInProgress != null) return@TuningStationRow
                                actionInProgress = station.id
                                viewModel.unassignStation(device, station.id) { result ->
                                    val success = result.isSuccess
                                    // Both outcomes of the Result clear the busy marker first, so
                                    // the rows accept taps again even after a failure.
                                    actionInProgress = null
                                    // Unlike assign, clear messages use station.name, and the
                                    // previous feedback card stays visible while the clear call
                                    // runs.
                                    feedbackMessage = if (success) true to "Cleared: ${station.name}"
                                    else false to "Failed to clear: ${station.name}"
                                }
                            }
                        )
                    }
                }

                // Footer note
                item {
                    // Gives the last list item some space above the footer text.
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        "Station carrier frequencies are estimates derived from US standards + user SCAN recordings + simulated device behavior. Source: FCC broadcast records, user reports, AM/FM IF offsets.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
            }
        }
    }
}

/**
 * Tapping anywhere on the row calls onAssign. The close button on the right calls onRemove
 * instead, because an inner clickable handles its own tap. The second line shows the RF carrier
 * only for stations on the dial.
 */
@Composable
private fun TuningStationRow(
    station: Station,
    isPlaying: Boolean,
    isLoading: Boolean,
    ifHz: Int,
    onAssign: () -> Unit,
    onRemove: () -> Unit
) {
    ListItem(
        headlineContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fixed 24 dp width keeps station names aligned across rows with one- or
                // two-digit ids.
                Text("#${station.id}", modifier = Modifier.width(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.width(4.dp))
                Text(station.name, fontWeight = FontWeight.Medium)
                if (isPlaying) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Icon(Icons.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                }
            }
        },
        supportingContent = {
            if (station.isOnDial()) {
                // station.rfHz is already the RF carrier
                Text(FrequencyFormatter.formatKHz(station.rfHz), color = MaterialTheme.colorScheme.primary)
            } else {
                // Stations that are not on the dial show this text and get no close button.
                Text(stringResource(R.string.not_on_dial), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        modifier = Modifier
            .clickable(onClick = onAssign),
        trailingContent = {
            if (isLoading) {
                // The spinner takes the place of the close button, so the row whose call is
                // running cannot start a clear on itself.
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else if (station.isOnDial()) {
                // The remove button is offered only for stations that are on the dial.
                IconButton(onClick = onRemove) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.remove_from_dial, station.id))
                }
            }
        },
        leadingContent = null
    )
}

/**
 * Moves the demo device's dial through the view model. The UI works in RF frequency, but every
 * command sends RF plus IF, the local-oscillator value that setDemoDial takes. The status values
 * have fixed fallbacks when missing, and the RF fallback equals the slider's lower bound.
 */
@Composable
private fun DemoTuningKnob(viewModel: DeviceScannerViewModel, device: DiscoveredDevice, status: DeviceStatus) {
    val ifHz = status.ifHz ?: 473010
    val currentRf = status.dialRfHz ?: 520_000
    // Remembered once per composition. Later status changes reach the slider only through the
    // LaunchedEffect below.
    var sliderValue by remember { mutableFloatStateOf(currentRf.toFloat()) }
    var isDragging by remember { mutableStateOf(false) }

    // Sync slider value when actual status updates (and we aren't being dragged)
    LaunchedEffect(currentRf, isDragging) {
        // The effect runs again when a drag ends and whenever the reported RF changes, but it
        // overwrites the slider only while the user is not dragging, so incoming polls do not
        // fight the finger.
        if (!isDragging) { sliderValue = currentRf.toFloat() }
    }

    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.demo_tuning_knob), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.width(8.dp))
            Badge(containerColor = MaterialTheme.colorScheme.primary) {
                Text("DEMO", style = MaterialTheme.typography.labelSmall, color = Color.White)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Steps from the reported RF, not the slider position, by 1000 Hz and never below 520
            // kHz. With currentRf 600_000 and ifHz 455_000, this sends 599_000 + 455_000 =
            // 1_054_000.
            IconButton(onClick = {
                val newRf = (currentRf - 1000).coerceAtLeast(520_000)
                val newLo = newRf + ifHz
                viewModel.setDemoDial(newLo)
            }) {
                Icon(Icons.Filled.Remove, contentDescription = "Fine-tune down")
            }

            // Dragging only moves the local value. One command is sent on release, with the slider
            // value rounded to whole hertz. There are 10999 steps, which means 11000 intervals
            // over the 1_100_000 Hz range, so each stop is 100 Hz apart.
            Slider(
                value = sliderValue,
                onValueChange = {
                    isDragging = true
                    sliderValue = it
                },
                onValueChangeFinished = {
                    isDragging = false
                    val rfHz = sliderValue.roundToInt()
                    viewModel.setDemoDial(rfHz + ifHz)
                },
                valueRange = 520_000f..1_620_000f,
                steps = 10999, // 100 Hz resolution
                modifier = Modifier.weight(1f)
            )

            // Mirrors the minus button: it adds 1000 Hz to the reported RF, capped at 1620 kHz,
            // and adds IF before sending.
            IconButton(onClick = {
                val newRf = (currentRf + 1000).coerceAtMost(1_620_000)
                val newLo = newRf + ifHz
                viewModel.setDemoDial(newLo)
            }) {
                Icon(Icons.Filled.Add, contentDescription = "Fine-tune up")
            }
        }
        // Explains the demo knob below the controls.
        Text(
            stringResource(R.string.demo_knob_caption),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Draws a tuning eye whose green area grows with strength. Changes are eased over 200 ms, and the
 * accessibility value reports the same animated strength as a percentage.
 */
@Composable
private fun MagicEye(strength: Float, modifier: Modifier = Modifier) {
    val animatedStrength by animateFloatAsState(
        targetValue = strength,
        animationSpec = tween(durationMillis = 200),
        label = "magic_eye"
    )
    val a11yDesc = stringResource(R.string.tuning_strength)
    // Rounds the animated strength to a whole percent; for example, 0.734 is announced as "73%".
    val a11yValue = "${(animatedStrength * 100).roundToInt()}%"
    Canvas(
        modifier = modifier
            .semantics {
                contentDescription = a11yDesc
                stateDescription = a11yValue
            }
    ) {
        // Uses the smaller side so the circle fits inside a canvas that is not square.
        val radius = size.minDimension / 2f
        val center = Offset(size.width / 2, size.height / 2)

        // Draw dark face
        drawCircle(
            color = Color(0xFF001A00),
            radius = radius,
            center = center
        )

        // Shadow sector shrinks as strength increases:
        // 0.0 leaves a 300° shadow, 1.0 shows the full green circle
        val shadowAngle = (1f - animatedStrength.coerceIn(0f, 1f)) * 300f
        // Compose measures arc angles clockwise from 3 o'clock, and -90 is 12 o'clock. Starting
        // half the shadow past the top and sweeping the rest leaves the gap centred at the top.
        // For strength 0.5, the shadow is 150°, the start is -15° and the sweep is 210°.
        val startAngle = -90f + shadowAngle / 2
        // Because strength is clamped to 0..1, the sweep stays between 60° at strength 0 (a wedge
        // centred at the bottom) and 360° at strength 1.
        val sweepAngle = 360f - shadowAngle

        if (sweepAngle > 0) {
            // Green fluorescent gradient wedge
            drawArc(
                color = Color(0xFF00CC00).copy(alpha = 0.7f),
                startAngle = startAngle,
                sweepAngle = sweepAngle,
                useCenter = true,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2, radius * 2)
            )
            // Draws a radial gradient over the translucent solid wedge, so the wedge is bright at
            // the centre and darker at the rim.
            drawArc(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF00FF00), Color(0xFF004400)),
                    center = center,
                    radius = radius
                ),
                startAngle = startAngle,
                sweepAngle = sweepAngle,
                useCenter = true,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2, radius * 2)
            )
        }

        // Draw small dark center for tube center
        val centerDotRadius = 8.dp.toPx()
        // The centre dot keeps a fixed 8 dp radius whatever the canvas size, drawn over the
        // wedge's apex.
        drawCircle(
            color = Color.Black,
            radius = centerDotRadius,
            center = center
        )

        // Border ring
        drawCircle(
            color = Color.Gray,
            radius = radius,
            center = center,
            style = Stroke(width = 1.dp.toPx())
        )
    }
}

/**
 * Tuner dial / frequency-scale view.
 *
 * A wide, horizontal band spanning the assigned-station band. Presets are
 * labelled in two name rows above the scale; the live dial pointer is drawn
 * as a red vertical needle.
 */
@Composable
private fun DialScale(
    assignedStations: List<Station>,
    pointerHz: Int,
    ifHz: Int,
    stickyLower: Int,
    stickyUpper: Int,
    onStickyUpdate: (Int, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Theme colours are read outside the Canvas because the draw block is not a composable scope.
    val density = LocalDensity.current
    val accentColor = MaterialTheme.colorScheme.primary
    val tickColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    val bgColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)

    // Stations with a non-positive rfHz are not on the dial and do not affect the bounds.
    val presetRfs = assignedStations.map { it.rfHz }.filter { it > 0 }
    val hasPresets = presetRfs.isNotEmpty()
    // The caller passes 0 for a missing reading, so 0 here means no pointer.
    val hasPointer = pointerHz > 0

    // Bounds hugging the station band (presets + the live dial pointer).
    val lower: Int
    val upper: Int
    // Without presets or a pointer, the scale shows the full 520–1620 kHz band.
    if (!hasPresets && !hasPointer) {
        lower = 520_000
        upper = 1_620_000
    } else {
        // When presets exist, the pointer does not enter the min/max; it only widens the range
        // below. The list is never empty here, so min() and max() have a value. For example,
        // presets at 600 kHz and 700 kHz span less than 250 kHz and become 525–775 kHz. A pointer
        // at 800 kHz raises the top to 820 kHz.
        val allFreqs = if (hasPresets) presetRfs else listOf(pointerHz)
        var lo = allFreqs.min()
        var hi = allFreqs.max()
        if (hi - lo < 250_000) {
            val center = (lo + hi) / 2
            lo = center - 125_000
            hi = center + 125_000
        }
        if (hasPointer) {
            lo = minOf(lo, pointerHz - 20_000)
            hi = maxOf(hi, pointerHz + 20_000)
        }
        // Padding is one twelfth of the span, and at least 10 kHz. Continuing the example, 295_000
        // / 12 = 24_583, which gives 500_417 to 844_583 Hz.
        val padding = maxOf((hi - lo) / 12, 10_000)
        // Only the lower edge is clamped, at 0; the upper edge is never capped.
        lo = maxOf(0, lo - padding)
        hi = hi + padding
        lower = lo
        upper = hi
    }

    // Illusion of temporary maximum: only ever widen (expand outward, never
    // squeeze) the displayed frequencies as current scale would grow, so the
    // dial only ever spreads apart when a new station is added and stays
    // stable otherwise.
    val lowerBound = if (stickyLower > 0 || stickyUpper > 0) minOf(stickyLower, lower) else lower
    // The sticky pair and the fresh range are merged into their union. For example, sticky 500–845
    // kHz and fresh 560–900 kHz display as 500–900 kHz.
    val upperBound = if (stickyLower > 0 || stickyUpper > 0) maxOf(stickyUpper, upper) else upper

    // Writing state during composition recomposes TuningScreen. On that pass the sticky values
    // equal these bounds, so the condition is false and no further update happens.
    if (lowerBound != stickyLower || upperBound != stickyUpper) {
        onStickyUpdate(lowerBound, upperBound)
    }

    // Always positive, because every path above gives a range of at least 250 kHz before padding,
    // or else the full band. The x mapping below can therefore divide by it.
    val span = (upperBound - lowerBound).toFloat()

    // Animate the free-running needle as it sweeps; preset markers stay fixed.
    val animatedPointer by animateFloatAsState(
        targetValue = if (hasPointer) pointerHz.toFloat() else -1f,
        animationSpec = tween(durationMillis = 200),
        label = "pointer"
    )

    // Uses the native canvas for text, so colours are converted to ARGB ints for
    // android.graphics.Paint.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        // Fractions of the height for each line.
        val scaleY = h * 0.51785713f  // lower baseline (ticks + labels)
        val presetY = h * 0.125f      // upper name row (presets)
        val presetNameY = h * 0.2767857f // lower name row (for collision flip)
        val triangleY = h * 0.41964287f  // top of triangle markers, bottom of leader line
        val pointerY1 = h * 0.32142857f // top of pointer
        val pointerY2 = h * 0.5714286f // bottom of pointer

        // Maps lowerBound to x = 0 and upperBound to x = w linearly. For a 400 kHz span, a
        // frequency 100 kHz above the lower bound lands at a quarter of the width.
        fun xForHz(hz: Int): Float = (hz - lowerBound) / span * w
        fun xForHzF(hz: Float): Float = (hz - lowerBound) / span * w

        // Background band.
        drawRoundRect(color = bgColor, cornerRadius = CornerRadius(8.dp.toPx()))

        // Main horizontal baseline.
        drawLine(
            color = tickColor,
            start = Offset(0f, scaleY),
            end = Offset(w, scaleY),
            strokeWidth = 1.dp.toPx()
        )

        // Ticks / labels — spacing grows with the visible span, and labels are
        // suppressed near the edges.
        val maxLabels = maxOf((w / 46.dp.toPx()).toInt(), 2)
        // Candidate label steps, from 10 kHz up to 1 MHz.
        val stepOptions = listOf(10_000, 20_000, 25_000, 50_000, 100_000, 200_000, 250_000, 500_000, 1_000_000)
        // Picks the smallest step that gives at most maxLabels intervals. For example, a 360 dp
        // width allows 7 labels. For a span of 344_166 Hz, 10, 20 and 25 kHz give too many
        // intervals, and 50 kHz gives about 6.9, so the labels fall every 50 kHz.
        val labelStep = stepOptions.firstOrNull { (span / it) <= maxLabels } ?: 1_000_000
        // Every option divides evenly by 5, so the minor step is exactly a fifth of the label
        // step. Starting on the minor grid, every fifth tick is therefore a labelled one.
        val minorStep = maxOf(labelStep / 5, 1_000)

        // Compose colour channels are floats from 0 to 1 and are scaled to 0–255 for the platform
        // Paint.
        val textPaint = Paint().apply {
            textSize = 9.sp.toPx()
            color = tickColor.let { c ->
                android.graphics.Color.argb(
                    (c.alpha * 255).toInt(),
                    (c.red * 255).toInt(),
                    (c.green * 255).toInt(),
                    (c.blue * 255).toInt()
                )
            }
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        // Integer division rounds down to the grid, then one step up. The first tick is the first
        // grid point strictly above lowerBound.
        var tick = (lowerBound / minorStep + 1) * minorStep
        while (tick <= upperBound) {
            val x = xForHz(tick)
            // A tick gets the long mark and a label only when it is a whole multiple of the label
            // step.
            val isLabel = tick % labelStep == 0
            val len = if (isLabel) 9.dp.toPx() else 4.dp.toPx()
            drawLine(
                color = tickColor,
                start = Offset(x, scaleY),
                end = Offset(x, scaleY + len),
                strokeWidth = 1.dp.toPx()
            )
            if (isLabel) {
                val edgeMargin = 18.dp.toPx()
                // Ticks near the edges are still drawn, but their labels are dropped when they
                // fall within 18 dp of either side, so the text is not clipped.
                if (x > edgeMargin && x < w - edgeMargin) {
                    // The baseline sits one text height below the end of the long tick, so each
                    // label hangs under its tick.
                    drawContext.canvas.nativeCanvas.drawText(
                        FrequencyFormatter.formatTickLabel(tick),
                        x, scaleY + 9.dp.toPx() + textPaint.textSize,
                        textPaint
                    )
                }
            }
            tick += minorStep
        }

        // Preset markers on the upper (presets) line.
        val markerPaint = Paint().apply {
            textSize = 10.sp.toPx()
            color = accentColor.let { c ->
                android.graphics.Color.argb(
                    (c.alpha * 255).toInt(),
                    (c.red * 255).toInt(),
                    (c.green * 255).toInt(),
                    (c.blue * 255).toInt()
                )
            }
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        // Sorting by frequency lets each station be checked only against the nearest name already
        // placed to its left in each row.
        val sortedStations = assignedStations.filter { it.rfHz > 0 }.sortedBy { it.rfHz }
        val minNameGap = 76.dp.toPx()
        // Start far left of the canvas so that, in practice, the first station on each row finds
        // it free.
        var lastRow0X = -1000f
        var lastRow1X = -1000f

        for (station in sortedStations) {
            val x = xForHz(station.rfHz)

            // Horizontal center of text
            val nameX = x.coerceIn(38.dp.toPx(), w - 38.dp.toPx())

            // Assign row (0 for upper, 1 for lower). Prefer row 0.
            var row = 0
            // With a 228 px gap and stations at 100, 150 and 200 px, the first takes row 0 and the
            // second takes row 1. The third is too close to both, so it goes back to row 0,
            // overlaps the first name, and becomes row 0's new reference.
            if (x - lastRow0X < minNameGap) {
                // Upper row blocked. Try lower row (row 1).
                if (x - lastRow1X >= minNameGap || lastRow1X < 0) {
                    row = 1
                } else {
                    // Both blocked. Fall back to the upper row.
                    row = 0
                }
            }

            // The upper row uses presetY and the lower row uses presetNameY.
            val namesY = if (row == 0) presetY else presetNameY

            // Remember the last x used in each row
            if (row == 0) lastRow0X = x else lastRow1X = x

            // Draw name label centered.
            drawContext.canvas.nativeCanvas.drawText(
                station.name.take(12),
                nameX, namesY + markerPaint.textSize / 2,
                markerPaint
            )

            // Thin leader line from bottom of name down to scale.
            drawLine(
                color = accentColor.copy(alpha = 0.5f),
                start = Offset(x, namesY + markerPaint.textSize),
                end = Offset(x, triangleY),
                strokeWidth = 1.dp.toPx()
            )
            // Triangle pointing down to scale.
            val ts = 4.dp.toPx()
            // The triangle's base is 8 dp wide on the triangle line, and its tip is 4 dp lower,
            // pointing at the scale.
            val path = Path().apply {
                moveTo(x - ts, triangleY)
                lineTo(x + ts, triangleY)
                lineTo(x, triangleY + ts)
                close()
            }
            drawPath(path, color = accentColor)
        }

        // The live dial pointer (red needle).
        if (animatedPointer > 0) {
            // Uses the animated value, so the needle slides between successive readings instead of
            // jumping. The animation target is -1 when there is no reading, which removes the
            // needle once the animated value drops to 0 or below.
            val px = xForHzF(animatedPointer)
            drawLine(
                color = Color.Red,
                start = Offset(px, pointerY1),
                end = Offset(px, pointerY2),
                strokeWidth = 2.dp.toPx()
            )
        }
    }
}
