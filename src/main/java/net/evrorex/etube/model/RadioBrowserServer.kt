/*
 * Serializable pair of name and ip; decoding accepts input that lacks either field.
 */
package net.evrorex.etube.model

import kotlinx.serialization.Serializable

@Serializable
data class RadioBrowserServer(
    val name: String = "",
    val ip: String = ""
)
