package com.valsator.app

/** Dev-only switches for the realtime-room diagnostics. */
object DevRoomAcoustics {
    @Volatile var enabled = true
    /**
     * walls gates room-geometry copying in DevCinemaPose.copyTo.
     */
    @Volatile var walls = true
    @Volatile var strongComparison = false
}
