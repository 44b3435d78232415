/*
 * Shows the radio list or one radio's screens, switching between them with two pieces of Compose
 * state instead of a navigation library. A null device id shows the list. With an id set, a null
 * page shows the device detail screen, and any other page shows tuning, stations or setup. Every
 * screen gets the activity's one scanner view model and the same back lambda, which clears the
 * page before the device.
 */
package net.evrorex.etube

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import net.evrorex.etube.ui.DeviceDetailScreen
import net.evrorex.etube.ui.RadioSetupScreen
import net.evrorex.etube.ui.RadiosScreen
import net.evrorex.etube.ui.StationsScreen
import net.evrorex.etube.ui.TuningScreen
import net.evrorex.etube.viewmodel.DeviceScannerViewModel

/** The radio list; a tapped radio opens its device screen, which leads on to tuning, stations and setup. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the scanner to this activity, so each screen below works on the same
     * instance and it outlives configuration changes.
     */
    private val viewModel: DeviceScannerViewModel by viewModels()

    /**
     * A null page stands for the device detail screen; the page only counts while a device id is
     * set.
     */
    private enum class Page { Tuning, Stations, RadioSetup }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                var deviceId by remember { mutableStateOf<String?>(null) }
                var page by remember { mutableStateOf<Page?>(null) }
                // Every back, the arrow's or the system's, returns one step.
                val back = { if (page != null) page = null else deviceId = null }
                // Disabled on the radio list, so back there gets the default handling instead of
                // this lambda.
                BackHandler(enabled = deviceId != null, onBack = back)
                // Copied into a local val so the branches below can smart-cast it to a non-null
                // String; a delegated var cannot be smart-cast.
                val id = deviceId
                // The id test comes first, so every later branch has a device id to pass on.
                when {
                    id == null -> RadiosScreen(viewModel, onDeviceTap = { deviceId = it })
                    page == Page.Tuning -> TuningScreen(viewModel, id, back)
                    page == Page.Stations -> StationsScreen(viewModel, id, back)
                    page == Page.RadioSetup -> RadioSetupScreen(viewModel, id, back)
                    else -> DeviceDetailScreen(
                        viewModel, id, back,
                        onNavigateToTuning = { page = Page.Tuning },
                        onNavigateToStations = { page = Page.Stations },
                        onNavigateToRadioSetup = { page = Page.RadioSetup },
                    )
                }
            }
        }
    }
}
