/*
 * Callback for view and screen arrays plus room sizes. Surround width defaults to zero, the
 * heights default to NaN, and roomBounds defaults to doing nothing.
 */
package com.valsator.app

interface CinemaAudioPoseListener {
    fun update(
        view: FloatArray?,
        screen: FloatArray?,
        width: Float,
        height: Float,
        sideDepth: Float,
        rearDepth: Float,
        surroundHalfWidth: Float = 0f,
        sideHeight: Float = Float.NaN,
        rearHeight: Float = Float.NaN
    )

    fun roomBounds(bounds: FloatArray?, centre: FloatArray?) = Unit
}
