package com.valsator.app

// Premium IMAX layout: 18 rising rows with 10 seats on each side of a centre aisle
object PremiumImaxSeatsProvider : () -> List<SeatSelection.Seat> {
    override fun invoke(): List<SeatSelection.Seat> {
        return (0..17).flatMap { row ->
            listOf(-1, 1).flatMap { side ->
                (0..9).map { col ->
                    val x = side * (1.6f + col * 1.06f)
                    SeatSelection.Seat(
                        x, -(-12.0f + row * 1.65f), row * 0.42f
                    )
                }
            }
        }
    }
}
