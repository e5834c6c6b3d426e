package com.selrovex.gcs.core.contract

/**
 * Decoded MAVLink telemetry for the active vehicle.
 */
data class MavlinkHudSnapshot(
    val seq: Long,
    val armed: Boolean,
    /** Raw HEARTBEAT.custom_mode. */
    val customMode: Int,
    /** HEARTBEAT.type (MAV_TYPE_*). */
    val mavType: Int,
    val batteryVolts: Float,
    val batteryAmps: Float,
    val batteryRemainingPct: Int,
    val gpsFixType: Int,
    val satellites: Int,
    val altitudeMeters: Float,
    val groundSpeedMps: Float,
    val headingDeg: Int,
    val throttlePct: Int,
    val rollDeg: Float,
    val pitchDeg: Float,
    /** m/s. 0 if FC doesn't publish. */
    val airspeedMps: Float = 0f,
    /** Climb rate in m/s, positive up. 0 if the FC doesn't publish it. */
    val climbRateMps: Float = 0f,
    /** GPS hdop. 99.99 if not available. */
    val gpsHdop: Float = 99.99f,
    /** Current vehicle GPS position (deg). 0,0 if no GPS fix. */
    val latDeg: Double = 0.0,
    val lonDeg: Double = 0.0,
    /** True once the FC has published a valid home position. */
    val homeValid: Boolean = false,
    val homeLatDeg: Double = 0.0,
    val homeLonDeg: Double = 0.0,
    /** `mAh` consumed by the active battery. `-1` when the FC doesn't publish consumed mAh. */
    val mahConsumed: Int = -1,
)
