package com.selrovex.gcs.core.contract

import kotlin.math.abs
import kotlin.math.min

/**
 * Computes per-eye display rectangles for a side-by-side SBS video frame.
 *
 * [computeEyeRects] takes optional [ipdOffsetRatio] and [centerGapRatio] parameters so VR settings
 * can shift/pad the left-right windows.
 */
object VrEyeLayout {
    // VR settings can shift each eye window horizontally, but never past a safety limit.
    const val MIN_IPD_OFFSET_RATIO = -0.18f
    const val MAX_IPD_OFFSET_RATIO = 0.18f
    
    // Limits for the center gap that VR settings can widen.
    const val MIN_CENTER_GAP_RATIO = 0.0f
    const val MAX_CENTER_GAP_RATIO = 0.15f

    // Default half gap at the center seam, used when the slider gap is smaller than it.
    // It gives the layout a little breathing room so nearly-aligned FPV stereo does not touch
    // at the center seam.
    private const val CENTER_HALF_GAP_PX = 2

    private fun fitAroundCenter(
        centerX: Int,
        minX: Int,
        maxX: Int,
        height: Int,
        width: Int,
        keepAspect: Boolean,
    ): EyeRect {
        var destWidth = width
        var destHeight = height

        if (keepAspect) {
            // Long cross-multiplication tests against 16:9 without overflow; 400x600 gives 3600 <=
            // 9600, so height becomes 225.
            if (destWidth * 9L <= destHeight * 16L) {
                // Width is the limit, so derive height from 16:9 and vertically center later.
                destHeight = ((destWidth * 9L) / 16L).toInt().coerceIn(1, height)
            } else {
                // Height is the limit, so derive width from 16:9 and keep the window centered.
                destWidth = ((destHeight * 16L) / 9L).toInt().coerceIn(1, width)
            }
        }

        var destLeft = centerX - (destWidth / 2)
        // The upper bound is floored at minX because coerceIn throws when min exceeds max, as when
        // the eye is wider than its region.
        destLeft = destLeft.coerceIn(minX, (maxX - destWidth).coerceAtLeast(minX))
        val destTop = (height - destHeight) / 2
        return EyeRect(destLeft, destTop, destWidth, destHeight)
    }

    fun computeEyeRects(
        width: Int,
        height: Int,
        keepAspect: Boolean,
        ipdOffsetRatio: Float = 0f,
        centerGapRatio: Float = 0f,
    ): Pair<EyeRect, EyeRect> {
        if (width <= 0 || height <= 0) {
            val empty = EyeRect(0, 0, 0, 0)
            return Pair(empty, empty)
        }

        val halfWidth = width / 2
        val baseHalfGap = if (halfWidth > 8) CENTER_HALF_GAP_PX else 0
        val extraHalfGap = (halfWidth * centerGapRatio.coerceIn(MIN_CENTER_GAP_RATIO, MAX_CENTER_GAP_RATIO)).toInt()
        // Capping at halfWidth - 1 leaves each side at least one pixel.
        val halfGap = maxOf(baseHalfGap, extraHalfGap).coerceAtMost((halfWidth - 1).coerceAtLeast(0))
        val leftMaxX = (halfWidth - halfGap).coerceAtLeast(1)
        val rightMinX = (halfWidth + halfGap).coerceAtMost(width - 1)
        // This is the right region's width, not an x; maxX below adds rightMinX back.
        val rightMaxX = (width - rightMinX).coerceAtLeast(1)
        val baseEyeWidth = min(leftMaxX, rightMaxX)
        val clampedIpd = ipdOffsetRatio.coerceIn(MIN_IPD_OFFSET_RATIO, MAX_IPD_OFFSET_RATIO)
        val shift = (baseEyeWidth * clampedIpd).toInt()
        // Shrinking by twice the shift keeps the moved window inside its half: 1920 wide, gap
        // 0.05, IPD 0.1 gives halfGap 48, base 912, shift 91, eye 730.
        val eyeWidth = (baseEyeWidth - abs(shift) * 2).coerceAtLeast(1)

        // A positive shift moves the eyes apart.
        val leftCenterX = (leftMaxX / 2) - shift
        val rightCenterX = rightMinX + (rightMaxX / 2) + shift

        val left = fitAroundCenter(
            centerX = leftCenterX,
            minX = 0,
            maxX = leftMaxX,
            height = height,
            width = eyeWidth,
            keepAspect = keepAspect,
        )
        val right = fitAroundCenter(
            centerX = rightCenterX,
            minX = rightMinX,
            maxX = rightMinX + rightMaxX,
            height = height,
            width = eyeWidth,
            keepAspect = keepAspect,
        )

        return Pair(left, right)
    }

}
