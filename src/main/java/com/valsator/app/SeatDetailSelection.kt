package com.valsator.app

/**
 * Pure LOD seat-detail predicate.
 *
 * Purely positional: detail turns on when the seat is within 4.5 of the player and off only
 * past the larger 5.5. The gap between the two is the anti-flicker hysteresis - no timers, no
 * per-frame state; the caller passes its own previous decision back in.
 *
 * [distanceSquared] = squared distance from the seat to the player.
 * [previous] = this seat's decision last frame (null = first sight, no history).
 */
object SeatDetailSelection {
    fun highDetail(distanceSquared: Float, previous: Boolean?): Boolean {
        // NaN, infinite or negative input picks full detail instead of hiding it.
        if (distanceSquared.isNaN() || distanceSquared.isInfinite() || distanceSquared < 0f) return true // unknown -> full detail
        val onRadius = 4.5f
        val offRadius = 5.5f
        val r = when (previous) {
            true -> offRadius
            false -> onRadius
            null -> (onRadius + offRadius) / 2f // first sight: mid-band
        }
        // Comparing squared radii avoids a sqrt: 20.25 turns detail on, 30.25 keeps it on, and
        // first sight uses 25.
        return distanceSquared <= r * r
    }
}
