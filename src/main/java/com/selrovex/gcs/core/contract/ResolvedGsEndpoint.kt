/*
 * Ground-station host and HTTP port plus two link flags, all defaulted.
 */
package com.selrovex.gcs.core.contract

data class ResolvedGsEndpoint(
    val gsHost: String = "192.168.1.1",
    val httpPort: Int = 8080,
    val isEthernet: Boolean = false,
    val networkBound: Boolean = false,
)
