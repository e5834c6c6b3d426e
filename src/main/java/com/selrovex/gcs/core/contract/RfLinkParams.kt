/*
 * Radio link settings; only stbc and ldpc have defaults, both 1.
 */
package com.selrovex.gcs.core.contract

data class RfLinkParams(
    val channel: Int,
    val bandwidth: String,
    val mcsIndex: Int,
    val fecK: Int,
    val fecN: Int,
    val stbc: Int = 1,
    val ldpc: Int = 1,
)
