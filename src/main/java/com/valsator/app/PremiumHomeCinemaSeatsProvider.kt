package com.valsator.app

// Home cinema layout: two front seats and four raised seats behind them
object PremiumHomeCinemaSeatsProvider : () -> List<SeatSelection.Seat> {
    override fun invoke(): List<SeatSelection.Seat> {
        // The back outer seats sit at -3.88, 0.18 ahead of the centre pair, bowing that row.
        return listOf(
            SeatSelection.Seat(-0.6f, -1.48f, 0.1f),
            SeatSelection.Seat(0.6f, -1.48f, 0.1f),
            SeatSelection.Seat(-1.8f, -3.88f, 0.42f),
            SeatSelection.Seat(-0.6f, -4.06f, 0.42f),
            SeatSelection.Seat(0.6f, -4.06f, 0.42f),
            SeatSelection.Seat(1.8f, -3.88f, 0.42f)
        )
    }
}
