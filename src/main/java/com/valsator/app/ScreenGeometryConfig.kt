package com.valsator.app

// ── Theater-scale constants ─────────────────────────────────────────────────
// Default virtual screen: 2.5 m wide at 16:9, placed 2.5 m from the viewer.
object ScreenGeometryConfig {
    const val DEFAULT_SCREEN_WIDTH_METRES = 2.5f
    /**
     * 2.5 × 9 / 16 gives 1.40625 m.
     */
    const val DEFAULT_SCREEN_HEIGHT_METRES = DEFAULT_SCREEN_WIDTH_METRES * 9f / 16f // = 1.40625

    /**
     * Same value as SCREEN_DEFAULT_DISTANCE, but kept as a separate constant.
     */
    const val DEFAULT_SCREEN_DISTANCE_METRES = 2.5f

    const val ASPECT_RATIO_16_9 = 16f / 9f
}
