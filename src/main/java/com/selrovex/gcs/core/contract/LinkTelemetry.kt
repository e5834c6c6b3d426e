package com.selrovex.gcs.core.contract

/**
 * Live link telemetry snapshot.
 */
data class LinkTelemetry(
    // ── Ground station ──
    val gsHost:          String  = "192.168.1.1",
    val gsReachable:     Boolean = false,

    // ── Identity ──
    val role:            String  = "rx",
    val rxFwVersion:     String  = "",
    val txFwVersion:     String  = "",
    val txOnline:        Boolean = false,

    // ── Per-antenna RX ──
    val ant0Rssi:        Int     = -100,
    val ant0Snr:         Int     = 0,
    val ant0Valid:       Boolean = false,
    val ant1Rssi:        Int     = -100,
    val ant1Snr:         Int     = 0,
    val ant1Valid:       Boolean = false,
    val snrMarginDb:     Int     = 0,

    // ── Link counters ──
    val rxKbps:          Int     = 0,
    val txKbps:          Int     = 0,
    val txFps:           Int = 0,
    val fecRecovered:    Long    = 0,
    val packetsLost:     Long    = 0,

    // ── RF config ──
    val channel:         Int     = 165,
    val bandwidth:       String  = "10MHz",
    val txPowerActualMbm: Int   = 2000,

    // ── Thermals / safety ──
    val txSocTempC:      Float   = 0f,
    val txRfTempC:       Float   = 0f,
    val rxSocTempC:      Float   = 0f,
    val rxRfTempC:       Float   = 0f,
    val thermalThrottled: Boolean = false,
    val pendingRollbackSec: Int  = 0,

    // ── Pairing ──
    val pairingActive:   Boolean = false,
    val pairingSecLeft:  Int     = 0,

    // ── Recording / OSD ──
    val txRecMode:       String  = "off",
    val rxRecMode:       String  = "off",
    val airOsdMode:      String  = "off",
    val airOsdLink:      Int     = 0,

    // ── Video source / ports ──
    val videoSource:     String  = "sc200ai",
    val videoCodec:      VideoCodecType = VideoCodecType.H265,
    val primaryVideoPort:   Int  = 5600,
    val secondaryVideoPort: Int  = 5604,
    val uart1TcpPort:    Int     = 14550,
    val uart2TcpPort:    Int     = 14560,
    val gsVideoDst:      String  = "auto",
)
