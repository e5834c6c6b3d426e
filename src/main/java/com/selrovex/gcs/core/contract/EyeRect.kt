/*
 * Integer rectangle; right is left plus width, e.g. 10 + 20 = 30, and bottom is derived likewise.
 */
package com.selrovex.gcs.core.contract

data class EyeRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int
) {
    val bottom: Int get() = top + height
    val right: Int get() = left + width
}
