/*
 * Keeps an axis-aligned box around model vertices and tests whether that box, once moved and
 * scaled, lies on the inner side of every given plane. The box only gets finite bounds after
 * include has seen at least one vertex. Until then, visible returns true for any planes. The box
 * can only grow, because nothing resets it.
 */
package com.valsator.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SeatVisibilityBounds {
    /**
     * Each axis starts at infinity, so the first vertex sets both its low and its high bound.
     */
    private val low = FloatArray(3) { Float.POSITIVE_INFINITY }
    private val high = FloatArray(3) { Float.NEGATIVE_INFINITY }

    fun include(vertices: FloatArray) {
        // Vertices are packed eight floats each, and only the first three, the position, are read.
        // For example, 16 floats count as two vertices.
        require(vertices.size % 8 == 0)
        for (offset in vertices.indices step 8) {
            for (axis in 0..2) {
                low[axis] = min(low[axis], vertices[offset + axis])
                high[axis] = max(high[axis], vertices[offset + axis])
            }
        }
    }

    fun visible(
        planes: Array<FloatArray>,
        x: Float,
        y: Float,
        z: Float,
        scale: Float
    ): Boolean {
        if (low.any { !it.isFinite() } || high.any { !it.isFinite() }) return true
        // The centre moves with the signed scale, so a negative scale mirrors the box around the
        // placement point.
        val centreX = x + (low[0] + high[0]) * 0.5f * scale
        val centreY = y + (low[1] + high[1]) * 0.5f * scale
        val centreZ = z + (low[2] + high[2]) * 0.5f * scale
        val absScale = abs(scale)
        // The half-size gets a 0.02 margin and is multiplied by abs(scale) so it stays
        // non-negative.
        val extentX = ((high[0] - low[0]) * 0.5f + 0.02f) * absScale
        val extentY = ((high[1] - low[1]) * 0.5f + 0.02f) * absScale
        val extentZ = ((high[2] - low[2]) * 0.5f + 0.02f) * absScale
        return planes.all { plane ->
            val distance =
                plane[0] * centreX +
                plane[1] * centreY +
                plane[2] * centreZ +
                plane[3]
            val radius =
                abs(plane[0]) * extentX +
                abs(plane[1]) * extentY +
                abs(plane[2]) * extentZ
            // The box fails a plane only if it lies wholly outside it. For example, low (0,0,0),
            // high (2,2,2), at the origin with scale 1, gives centre 1 and extent 1.02. Against
            // plane (1,0,0,-5) the distance is -4, which is below -1.02, so the result is false.
            distance >= -radius
        }
    }
}
