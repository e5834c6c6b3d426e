package com.selrovex.gcs.core.contract

/**
 * Snapshot of the OSD character grid sent by an MSP flight controller.
 * Defaults to 60 cols × 22 rows.
 */
data class MspGridSnapshot(
    val seq: Long,
    val variant: FcVariant,
    val cols: Int = 60,
    val rows: Int = 22,
    /** Character codes of the grid cells. */
    val cells: ShortArray,
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MspGridSnapshot) return false
        // seq is compared too, so identical grids with different seq are unequal.
        return seq == other.seq && variant == other.variant && cols == other.cols && rows == other.rows &&
            cells.contentEquals(other.cells)
    }

    override fun hashCode(): Int {
        var result = seq.hashCode()
        result = 31 * result + variant.hashCode()
        result = 31 * result + cols
        result = 31 * result + rows
        // contentHashCode keeps the hash consistent with contentEquals in equals, so snapshots
        // with equal cells hash alike in sets and maps.
        result = 31 * result + cells.contentHashCode()
        return result
    }
}
