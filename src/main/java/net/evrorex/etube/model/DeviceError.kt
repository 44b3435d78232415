package net.evrorex.etube.model

/** What [net.evrorex.etube.service.DeviceClient] throws when a radio call fails. */
sealed class DeviceError(message: String) : Exception(message) {
    /** No connection, or the radio did not answer in time. */
    object Unreachable : DeviceError("unreachable")

    /** The radio answered with no usable body. */
    object InvalidResponse : DeviceError("invalid response")

    /** The radio has no dial reading to assign a preset to (409). */
    object NoDialReading : DeviceError("no dial reading")

    /** The dial position lies too close to preset [conflictId] (409). */
    class TooCloseToPreset(val conflictId: Int) : DeviceError("too close to preset $conflictId")

    /** Any other refusal, with the HTTP [code] and the radio's [body]. */
    class Rejected(val code: Int, val body: String) : DeviceError("rejected ($code): $body")
}
