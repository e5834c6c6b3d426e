/*
 * Immutable telemetry frame for the overlay; the MSP grid and MAVLink HUD payloads are nullable
 * and default to null.
 */
package com.selrovex.gcs.core.contract

data class OsdFrameSnapshot(
    val seq: Long = 0L,
    val connected: Boolean = false,
    val activePort: Int = 0,
    val activeProtocol: FcProtocol = FcProtocol.NONE,
    val mspGrid: MspGridSnapshot? = null,
    val mavlinkHud: MavlinkHudSnapshot? = null,
    val updatedAtMs: Long = 0L,
)
