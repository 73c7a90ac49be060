package com.valsator.app

/**
 * Represents an individual ambient lighting layer source.
 *
 * @property emitX Emission direction in UV space (unit vector, together with emitY).
 *   Points "toward the screen" — the quad edge on that side is the
 *   brightest part of the gradient, so the light reads as radiating
 *   into the dark room instead of just a coloured blob.
 * @property strengthMult Per-zone multiplier on final alpha.
 */
internal data class AmbientZone(
    var r: Float = 0f,
    var g: Float = 0f,
    var b: Float = 0f,
    var alpha: Float = 0f,
    var xOffset: Float = 0f,
    var yOffset: Float = 0f,
    var scaleX: Float = 1f,
    var scaleY: Float = 1f,
    val zMult: Float = 2.5f, // Depth multiplier for the zone's z offset
    val emitX: Float = 0f,
    val emitY: Float = 0f,
    val strengthMult: Float = 1f
)
