package com.valsator.app

/**
 * Ambient Light rendering modes
 * Defines the visual aesthetic of the ambient light effect
 */
enum class AuraLightMode {
    /**
     * The analyser's zone data does not depend on these modes.
     */
    CLASSIC,
    BLOOM
}
