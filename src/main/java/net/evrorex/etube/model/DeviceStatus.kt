package net.evrorex.etube.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status payload reported by the device.
 *
 * The dial values (`dial_nearest`, `dial_detune_hz`, …) are optional;
 * `hasDial` tells whether a dial reading is present.
 */
@Serializable
data class DeviceStatus(
    @SerialName("device_model") val deviceModel: String = "",
    @SerialName("device_name") val deviceName: String = "",
    val firmware: String = "",

    @SerialName("carrier_hz") val carrierHz: Int? = null,
    @SerialName("if_hz")      val ifHz: Int? = null,
    @SerialName("dial_lo_hz")    val dialLoHz: Int? = null,
    @SerialName("dial_rf_hz")    val dialRfHz: Int? = null,
    @SerialName("dial_nearest")  val dialNearest: Int? = null,
    @SerialName("dial_detune_hz") val dialDetuneHz: Int? = null,

    @SerialName("station_id")   val stationId: Int = 0,
    @SerialName("station_name") val stationName: String = "",
    val title: String = "",

    // Volume control. `volume` is the current step; `maxvolume` is its
    // upper limit (defaults to 21).
    val volume: Int = 0,
    val maxvolume: Int = 21,
) {
    /**
     * A dial reading counts as present only when dialLoHz is positive; null, zero and negative
     * values all mean no dial.
     */
    val hasDial: Boolean get() = (dialLoHz ?: 0) > 0

    /** True when the device is currently streaming a station. */
    val isStreaming: Boolean get() = stationId > 0

    /** High-level tuning state for the UI. */
    val tuningState: TuningState get() = when {
        // Order matters: the dialNearest zero check must precede both `!!` branches. A detune
        // within ±3000 Hz counts as on tune, and a missing detune is read as 0.
        !hasDial -> TuningState.NoDial
        (dialNearest ?: 0) == 0 -> TuningState.BetweenStations
        (dialDetuneHz ?: 0).let { kotlin.math.abs(it) <= 3000 } ->
            TuningState.OnTune(dialNearest!!)
        else -> TuningState.OffTune(dialNearest!!, dialDetuneHz ?: 0)
    }

    /** Tuning indicator strength in [0..1] — 1.0 when perfectly locked. */
    val tuningStrength: Float get() = when {
        // Strength falls linearly to 0 at 30000 Hz detune, e.g. 15000 Hz gives 0.5.
        !hasDial || dialNearest == null || dialNearest == 0 -> 0f
        // A missing detune yields 0 here.
        dialDetuneHz == null -> 0f
        else -> (1f - (kotlin.math.abs(dialDetuneHz).toFloat() / 30000f)).coerceIn(0f, 1f)
    }
}
