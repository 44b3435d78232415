package net.evrorex.etube.model

/**
 * Represents the radio's tuning state.
 */
sealed class TuningState {
    /** No physical dial connected. */
    data object NoDial : TuningState()

    /** On tune: locked to the preset [presetId]. */
    data class OnTune(val presetId: Int) : TuningState()

    /** Off tune: near the preset [presetId], detuned by [detuneHz]. */
    data class OffTune(val presetId: Int, val detuneHz: Int) : TuningState()

    /** Between stations: no preset nearby. */
    data object BetweenStations : TuningState()
}
