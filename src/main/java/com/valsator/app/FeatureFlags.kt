package com.valsator.app

/**
 * Compile-time flags for experimental development/validation paths.
 */
object FeatureFlags {
    /**
     * const vals are inlined into callers, so a change takes effect only after rebuilding them.
     */
    const val ENABLE_EMULATOR_HEAD_MOVEMENT = true

    const val ENABLE_CONTROLLER_INPUT = false

    const val XR_DIAGNOSTIC_MODE = true
    const val XR_VISUAL_DIAGNOSTICS = false

    const val ENABLE_PASSTHROUGH = false

    const val ENABLE_XR_RUNTIME = true
    const val ENABLE_XR_STEREO = true

    /** HDMI hardware capture (UVC); off by default. */
    const val ENABLE_HDMI_CAPTURE = false
}
