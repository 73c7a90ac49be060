package com.valsator.app

// Auditorium layout: 14 rows of 16 seats, mirrored left/right and bowed slightly along x
object AuditoriumSeatsProvider : () -> List<SeatSelection.Seat> {
    override fun invoke(): List<SeatSelection.Seat> {
        // Each step adds a -x, x pair, giving 16 seats from ±1.4 to ±7.56 in interleaved order.
        val columns = (0..7).flatMap {
            val x = 1.4f + (it * 0.88f)
            listOf(-x, x)
        }
        return (0..13).flatMap { row ->
            columns.map { x ->
                SeatSelection.Seat(
                    x,
                    -(x * x * 0.011f + (-7.5f + row * 1.35f)),
                    0.12f + row * 0.24f
                )
            }
        }
    }
}
