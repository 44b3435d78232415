/*
 * Serializable record of three strings: file, model and version, all required when decoding.
 */
package net.evrorex.etube.model

import kotlinx.serialization.Serializable

@Serializable
data class FirmwareInfo(
    val file: String,
    val model: String,
    val version: String
)
