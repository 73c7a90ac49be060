/*
 * Declares eight ambilight effect modes, whose ordinals follow declaration order.
 */
package com.valsator.app

/**
 * Ambilight effect modes.
 */
enum class AmbilightEffect {
    CLASSIC,
    BLOOM,
    NEON_PULSE,
    CHROMATIC_WAVE,
    FIRE_SURGE,
    DEEP_SPACE,
    STEALTH,
    STROBE_SYNC
}
