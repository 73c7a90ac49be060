/*
 * Mutable holder for a region's position, color, intensity, radius and depth.
 */
package com.valsator.app

data class RearLightRegion(
    var position: FloatArray = FloatArray(3),
    var color: FloatArray = floatArrayOf(0f, 0f, 0f),
    var intensity: Float = 0f,
    var radius: Float = 1.0f,
    var depth: Float = 0.45f,
)
