package net.evrorex.etube.service

import java.util.Locale
import kotlin.math.abs

/** Frequencies in Hz as the screens show them. */
object FrequencyFormatter {
    /** The dial readout and station frequencies, e.g. 725390 → "725.39 kHz". */
    fun formatKHz(hz: Int): String = String.format(Locale.US, "%.2f kHz", hz / 1000.0)

    /** How far the dial is off a preset, without sign (the texts say above or below), e.g. "2.5 kHz". */
    fun formatDetuneKHz(hz: Int): String = String.format(Locale.US, "%.1f kHz", abs(hz) / 1000.0)

    /** A dial-scale label: whole kHz without unit, e.g. 750000 → "750". */
    fun formatTickLabel(hz: Int): String = (hz / 1000).toString()
}
