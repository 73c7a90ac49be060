package com.valsator.app

// Retro hall layout: 14 rising rows with 12 seats on each side of a centre aisle
object RetroSeatsProvider : () -> List<SeatSelection.Seat> {
    override fun invoke(): List<SeatSelection.Seat> {
        return (0..13).flatMap { row ->
            listOf(-1, 1).flatMap { side ->
                (0..11).map { col ->
                    val x = side * (1.2f + col * 0.72f)
                    SeatSelection.Seat(
                        x, -(-4.6f + row * 1.22f - 0.05f), row * 0.17f
                    )
                }
            }
        }
    }
}
