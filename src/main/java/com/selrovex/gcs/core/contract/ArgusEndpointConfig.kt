/*
 * Immutable defaults for reaching the ground station over HTTP and UDP, plus which key codes
 * trigger DVR, snapshot and stream-switch actions.
 */
package com.selrovex.gcs.core.contract

data class ArgusEndpointConfig(
    val fallbackGsHost: String = "192.168.1.1",
    val manualGsHostOverride: String? = null,
    val httpPort: Int = 8080,
    val defaultPrimaryUdpPort: Int = 5600,
    val defaultSecondaryUdpPort: Int = 5604,
    val defaultUart1Port: Int = 14550,
    val defaultUart2Port: Int = 14560,
    val appTakeoverOsdDefault: Boolean = true,
    val keyCodeToggleDvr: Set<Int> = setOf(130, 131),
    val keyCodeSnapshot: Set<Int> = setOf(27, 120, 132),
    val keyCodeSwitchStream: Set<Int> = setOf(87, 103, 133)
)
