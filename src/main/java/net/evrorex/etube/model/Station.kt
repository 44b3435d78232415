package net.evrorex.etube.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ein Tuner-Senderspeicherplatz. Nur mit [loHz] > 0 liegt er auf der Skala. */
@Serializable
data class Station(
    val id: Int,
    val name: String = "",
    val url: String = "",
    @SerialName("lo_hz") val loHz: Int = 0,
    @SerialName("rf_hz") val rfHz: Int = 0,
) {
    /**
     * Frequencies are ignored here; a slot with only loHz set still counts as empty.
     */
    fun isEmpty() = name.isEmpty() && url.isEmpty()

    /**
     * The default 0 and negative values both keep the slot off the dial.
     */
    fun isOnDial() = loHz > 0
}
