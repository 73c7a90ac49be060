/*
 * Holds an interpupillary distance in metres, defaulting to 64 mm.
 */
package com.valsator.app

data class IpdConfig(val metres: Float = DEFAULT_IPD_METRES) {
    companion object { const val DEFAULT_IPD_METRES = 0.064f }
}
