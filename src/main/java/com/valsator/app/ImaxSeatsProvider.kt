/*
 * Builds IMAX seats for rows 3 to 19, each row a circular arc whose radius grows by 1.5 per row,
 * with seats 1.35 units apart along it and raised 0.42 per row.
 */
package com.valsator.app

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// IMAX layout: rows arced around a centre 50 units back, limited to +/-23 degrees
object ImaxSeatsProvider : () -> List<SeatSelection.Seat> {
    override fun invoke(): List<SeatSelection.Seat> {
        val layoutAngleRad = Math.toRadians(23.0)
        return (3..19).flatMap { row ->
            val screenRadius = 33.0 + row * 1.5
            val elevation = (0.42 * row).toFloat()
            val columnStride = 1.35
            // Half the arc length over the stride, truncated: row 3 has radius 37.5, giving 11
            // seats per side and 23 in all.
            val columnsPerSide = (layoutAngleRad * screenRadius / columnStride).toInt()
            (-columnsPerSide..columnsPerSide).mapNotNull { index ->
                val angle = index * columnStride / screenRadius
                if (abs(angle) > layoutAngleRad) return@mapNotNull null
                SeatSelection.Seat(
                    (sin(angle) * screenRadius).toFloat(),
                    (-(-50.0 + cos(angle) * screenRadius)).toFloat(),
                    elevation
                )
            }
        }
    }
}
