package com.valsator.app

/**
 * Cached screen geometry state (aspect ratio and scale) for hit-testing.
 */
object ScreenGeometry {

    /**
     * Stays 1 until a valid size arrives.
     */
    @Volatile private var aspectRatio: Float = 1f

    @Volatile private var lastScale: Float = 1f

    /**
     * Cache the video's aspect ratio. Non-positive dimensions are ignored.
     */
    fun onAspectChanged(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            // Example: 1920×1080 gives about 1.778.
            aspectRatio = width.toFloat() / height
        }
    }

    /**
     * Cache the last-committed scale.
     */
    fun onScaleChanged(scale: Float) {
        // Stored as given, without the clamping that ScreenController applies.
        lastScale = scale
    }

    /**
     * Current screen geometry, built from the default screen size and the state
     * cached by [onAspectChanged] and [onScaleChanged].
     */
    fun bounds(): ScreenBounds = ScreenBounds(
        width = ScreenGeometryConfig.DEFAULT_SCREEN_WIDTH_METRES,
        height = ScreenGeometryConfig.DEFAULT_SCREEN_HEIGHT_METRES,
        halfWidth = ScreenGeometryConfig.DEFAULT_SCREEN_WIDTH_METRES * 0.5f,
        halfHeight = ScreenGeometryConfig.DEFAULT_SCREEN_HEIGHT_METRES * 0.5f,
        aspect = aspectRatio,
        scale = lastScale,
    )

    // Local quad extents in metres.
    private const val LOCAL_WIDTH = ScreenGeometryConfig.DEFAULT_SCREEN_WIDTH_METRES
    private const val LOCAL_HEIGHT = ScreenGeometryConfig.DEFAULT_SCREEN_HEIGHT_METRES
}
