package com.valsator.app

// Cinema layout: three rows of three seats; each row entry holds its depth offset and height
object CinemaSeatsProvider : () -> List<SeatSelection.Seat> {
    override fun invoke(): List<SeatSelection.Seat> {
        val columns = floatArrayOf(-1.35f, 0f, 1.35f)
        // Each pair holds depth then height; depth is negated, so the front row lands at +0.6.
        val rows = arrayOf(floatArrayOf(-0.6f, 0f), floatArrayOf(1.3f, 0.4f), floatArrayOf(3.2f, 0.8f))
        return rows.flatMap { row ->
            columns.map {
                SeatSelection.Seat(
                    it,
                    -row[0],
                    row[1]
                )
            }
        }
    }
}
