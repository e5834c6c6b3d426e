/*
 * Ground-station control contract: callers bind an endpoint StateFlow, observe telemetry and OSD
 * takeover, and issue suspend commands reporting outcomes as Result, though two setters also
 * declare JSONException.
 */
package com.selrovex.gcs.core.contract

import kotlinx.coroutines.flow.StateFlow

import org.json.JSONException

interface A1ControlRepository {
    val telemetry: StateFlow<LinkTelemetry>
    val appOsdTakeoverEnabled: StateFlow<Boolean>

    fun bindEndpoint(endpoint: StateFlow<ResolvedGsEndpoint>)
    fun stop()

    suspend fun triggerPairing(): Result<Unit>
    suspend fun bindVideoTargetToSelf(): Result<Unit>
    @Throws(JSONException::class)
    suspend fun setRfLink(params: RfLinkParams): Result<Unit>
    @Throws(JSONException::class)
    suspend fun setTxPower(target: String, power: Int): Result<Unit>
    suspend fun setAirSdRecMode(mode: AirSdRecMode): Result<Unit>
    /**
     * The default is evaluated at each call, giving the caller's current epoch milliseconds.
     */
    suspend fun syncUtcTime(utcMillis: Long = System.currentTimeMillis()): Result<Unit>
    suspend fun setAppOsdTakeover(enabled: Boolean): Result<Unit>
}
