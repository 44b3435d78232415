/*
 * Lists one radio's preset slots, read by id from the view model's devices flow and reloaded when
 * the screen opens, beneath a Radio-Browser search. Each slot action calls the view model with a
 * Result callback, and the local report lambda turns that Result into the feedback pair shown as a
 * colored line. A search runs in the screen's coroutine scope and fills results. Tapping a result
 * saves it into the first empty slot. The add/edit dialog is driven by the editing state and is
 * drawn after the Scaffold.
 */
package net.evrorex.etube.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.evrorex.etube.R
import net.evrorex.etube.model.RadioBrowserStation
import net.evrorex.etube.model.Station
import net.evrorex.etube.service.FrequencyFormatter
import net.evrorex.etube.viewmodel.DeviceScannerViewModel

/** Shorter search terms are not sent to Radio-Browser. */
private const val MIN_SEARCH_CHARS = 3

/**
 * The radio's 20 preset slots: add or edit one (name, stream URL), delete, play, put it on the
 * dial at the current position or take it off. A Radio-Browser search fills the first empty slot.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationsScreen(viewModel: DeviceScannerViewModel, deviceId: String, onBack: () -> Unit) {
    // Each new emission of the devices list recomposes the slot rows, so saves, deletes and dial
    // changes show up once the view model updates the device.
    val devices by viewModel.devices.collectAsState()
    val device = devices.firstOrNull { it.id == deviceId }
    // Tied to this composable, so a search still running is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The slot whose dialog is open, and the last result: true for success, false for an error.
    var editing by remember { mutableStateOf<Station?>(null) }
    // Null hides the message line.
    var feedback by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // The raw field text; it is trimmed only when it is checked and sent.
    var term by remember { mutableStateOf("") }
    // Null: no search run yet; the term that was too short gets its hint instead.
    var results by remember { mutableStateOf<List<RadioBrowserStation>?>(null) }
    // While true, the result list is hidden and a spinner is shown until the search coroutine
    // finishes.
    var searching by remember { mutableStateOf(false) }
    // Set only when the search button is tapped, so the hint stays until the next tap even if the
    // user keeps typing.
    var tooShort by remember { mutableStateOf(false) }

    // Keyed on deviceId, so reloadStations runs when the screen enters and again only if the id
    // changes. It sits before the null check, so it is launched even for a missing device.
    LaunchedEffect(deviceId) { viewModel.reloadStations(deviceId) }

    // A missing device sends the screen back once, after composition, and return skips the rest.
    if (device == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // Captured for getString inside callbacks, which run outside composition where stringResource
    // cannot be called.
    val context = LocalContext.current
    // A failure becomes (false, errorMessage). success() is called only when there is no
    // exception, so a getOrThrow inside it runs only on a successful Result.
    val report = { result: Result<*>, success: () -> String ->
        feedback = result.exceptionOrNull()?.let { false to viewModel.errorMessage(it, device) } ?: (true to success())
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.stations)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            item {
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    OutlinedTextField(
                        value = term,
                        onValueChange = { term = it },
                        label = { Text(stringResource(R.string.search_stations)) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // For example, "  ab " trims to two characters: tooShort becomes true, no
                    // request is sent and the hint takes the place of the results. "abba" starts a
                    // search instead.
                    IconButton(onClick = {
                        tooShort = term.trim().length < MIN_SEARCH_CHARS
                        if (!tooShort) {
                            searching = true
                            // results is assigned when searchStations returns, and clearing
                            // searching then brings the list back.
                            scope.launch {
                                results = viewModel.searchStations(term.trim())
                                searching = false
                            }
                        }
                    }) { Icon(Icons.Default.Search, contentDescription = stringResource(R.string.station_search)) }
                }
            }
            item {
                // tooShort takes precedence. The no-results text needs a finished search whose
                // list is empty; a null list shows nothing.
                val hint = when {
                    tooShort -> stringResource(R.string.search_min_chars, MIN_SEARCH_CHARS)
                    !searching && results?.isEmpty() == true -> stringResource(R.string.no_results_search)
                    else -> null
                }
                if (searching) CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                hint?.let { Text(it, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Results are hidden, not cleared, while a search runs or after a too-short tap.
            if (!searching && !tooShort) {
                // orEmpty covers the null state before any search.
                items(results.orEmpty()) { result ->
                    ListItem(
                        headlineContent = { Text(result.name) },
                        supportingContent = { Text("${result.country} • ${result.codec}") },
                        modifier = Modifier.clickable {
                            // The pick fills the first empty slot and counts as a click.
                            val slot = device.stations.firstOrNull { it.isEmpty() } ?: return@clickable
                            // If no slot is empty, the return above skips this call and the save,
                            // so the tap does nothing. Otherwise the click is reported before the
                            // save starts, whatever the save's outcome.
                            viewModel.reportClick(result.stationuuid)
                            viewModel.saveStation(device, slot.id, result.name, result.url) {
                                report(it) { context.getString(R.string.saved_on_radio, result.name) }
                            }
                            // Cleared as soon as the save starts, not when it finishes. Because
                            // results is null, the no-results hint stays hidden as well.
                            results = null
                        },
                    )
                }
            }
            // The feedback line sits between the search results and the slot list.
            feedback?.let { (success, message) ->
                item {
                    // Success uses a fixed color, and failure uses the theme's error color.
                    Text(
                        message,
                        color = if (success) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            item { HorizontalDivider() }
            // An empty stations list is treated as not yet loaded, and the loading text stays
            // until reloadStations fills it.
            if (device.stations.isEmpty()) {
                item { Text(stringResource(R.string.loading_stations), modifier = Modifier.padding(16.dp)) }
            }
            // Keyed by slot id, so rows keep their identity when the device's stations list is
            // replaced.
            items(device.stations, key = { it.id }) { station ->
                StationSlotRow(
                    station = station,
                    onPlay = {
                        viewModel.playStation(station.id, device) { report(it) { "${context.getString(R.string.now_playing)}: ${station.name}" } }
                    },
                    onEdit = { editing = station },
                    onDial = {
                        if (station.isOnDial()) {
                            // The value from unassignStation goes straight into the
                            // unassign_success text.
                            viewModel.unassignStation(device, station.id) { r -> report(r) { context.getString(R.string.unassign_success, r.getOrThrow()) } }
                        } else {
                            // assignStation yields a name and an RF frequency in Hz. The message
                            // formats the frequency, so 1000000 reads "1000.00 kHz".
                            viewModel.assignStation(device, station.id) { r ->
                                report(r) { r.getOrThrow().let { (name, rf) -> context.getString(R.string.assign_success, name, FrequencyFormatter.formatKHz(rf)) } }
                            }
                        }
                    },
                )
            }
        }
    }

    // Drawn after the Scaffold so the dialog sits over the list; setting editing to null closes
    // it.
    editing?.let { station ->
        // Fresh fields for each slot that is opened; Cancel drops the edits.
        var name by remember(station.id) { mutableStateOf(station.name) }
        // Keyed on station.id, so opening another slot starts from that slot's stored name and
        // URL.
        var url by remember(station.id) { mutableStateOf(station.url) }
        // Save is enabled when either field has text, so a slot can be saved with a blank name or
        // a blank URL.
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        editing = null
                        viewModel.saveStation(device, station.id, name.trim(), url.trim()) {
                            // The message uses the trimmed name, which may be blank.
                            report(it) { context.getString(R.string.saved_on_radio, name.trim()) }
                        }
                    },
                    enabled = name.isNotBlank() || url.isNotBlank(),
                ) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                Row {
                    // Delete appears only for a filled slot; an empty slot's dialog adds a
                    // station.
                    if (!station.isEmpty()) {
                        // Only a failed delete writes a message. A successful one sets feedback to
                        // null, which also hides any earlier message.
                        TextButton(onClick = {
                            editing = null
                            viewModel.deleteStation(device, station.id) { r ->
                                feedback = r.exceptionOrNull()?.let { false to viewModel.errorMessage(it, device) }
                            }
                        }) { Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error) }
                    }
                    // Cancel only closes the dialog; no view model call is made.
                    TextButton(onClick = { editing = null }) { Text(stringResource(R.string.cancel)) }
                }
            },
            title = { Text(stringResource(if (station.isEmpty()) R.string.add_station else R.string.edit_station)) },
            text = {
                Column {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text(stringResource(R.string.name)) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = url,
                        onValueChange = { url = it },
                        label = { Text(stringResource(R.string.stream_url)) },
                        singleLine = true,
                    )
                }
            },
        )
    }
}

/** One slot: number, name and dial position; tapping plays a filled slot or opens an empty one. */
@Composable
private fun StationSlotRow(station: Station, onPlay: () -> Unit, onEdit: () -> Unit, onDial: () -> Unit) {
    // Editing is always possible. The dial button appears only for a filled slot and toggles:
    // LinkOff removes it from the dial, and Radio puts it on at the current position.
    ListItem(
        overlineContent = { Text(stringResource(R.string.station_number, station.id)) },
        headlineContent = { Text(station.name) },
        supportingContent = {
            if (!station.isEmpty()) {
                // A filled slot on the dial shows its rfHz in kHz, and one off the dial shows the
                // not_on_dial text. An empty slot shows no second line.
                Text(
                    if (station.isOnDial()) FrequencyFormatter.formatKHz(station.rfHz) else stringResource(R.string.not_on_dial),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        trailingContent = {
            Row {
                if (!station.isEmpty()) {
                    IconButton(onClick = onDial) {
                        if (station.isOnDial()) {
                            Icon(Icons.Default.LinkOff, contentDescription = stringResource(R.string.remove_from_dial, station.id))
                        } else {
                            Icon(Icons.Default.Radio, contentDescription = stringResource(R.string.dial_position, station.id))
                        }
                    }
                }
                // Always offered, so an empty slot can be filled from here as well as by tapping
                // its row.
                IconButton(onClick = onEdit) {
                    Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.edit))
                }
            }
        },
        modifier = Modifier.fillMaxWidth().clickable { if (station.isEmpty()) onEdit() else onPlay() },
    )
}
