/*
 * Exposes the latest OSD snapshot as a StateFlow; sniffing defaults to ports 14550 and 14560.
 */
package com.selrovex.gcs.core.contract

import kotlinx.coroutines.flow.StateFlow

interface FcTelemetrySource {
    val snapshot: StateFlow<OsdFrameSnapshot>
    fun startAutoSniff(host: String, ports: List<Int> = listOf(14550, 14560))
    fun stop()
}
