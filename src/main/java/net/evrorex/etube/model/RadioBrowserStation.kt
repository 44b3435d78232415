package net.evrorex.etube.model

import kotlinx.serialization.Serializable

/**
 * Ein Tuner-Sender, wie ihn Radio-Browser liefert.
 */
@Serializable
data class RadioBrowserStation(
    val stationuuid: String = "",
    val name: String = "",
    val url: String = "",
    val favicon: String = "",
    val codec: String = "",
    val country: String = "",
)
