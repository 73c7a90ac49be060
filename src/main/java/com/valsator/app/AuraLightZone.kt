package com.valsator.app

/**
 * Ambient Light Zone Data Structure
 * 
 * Represents a single zone of screen colour and brightness data
 * sampled from the video frame for ambient light rendering.
 */
data class AuraLightZone(
    var averageR: Float = 0f,      // Average red (0.0 - 1.0)
    var averageG: Float = 0f,      // Average green (0.0 - 1.0)
    var averageB: Float = 0f,      // Average blue (0.0 - 1.0)
    var brightness: Float = 0f,    // Luminance/brightness (0.0 - 1.0)
    var saturation: Float = 0f     // Colour saturation (0.0 - 1.0)
) {
    // Convert zone to array
    fun toArray(): FloatArray {
        // This order is the five-float stride that getZoneDataArray copies.
        return floatArrayOf(averageR, averageG, averageB, brightness, saturation)
    }
    
    // Interpolate from another zone (for temporal smoothing)
    fun lerp(target: AuraLightZone, alpha: Float) {
        // Mutates this zone in place. Alpha 0 keeps the current value and 1 copies the target.
        // Example: 0 toward 1 at 0.125 gives 0.125.
        averageR += (target.averageR - averageR) * alpha
        averageG += (target.averageG - averageG) * alpha
        averageB += (target.averageB - averageB) * alpha
        brightness += (target.brightness - brightness) * alpha
        saturation += (target.saturation - saturation) * alpha
    }
}
