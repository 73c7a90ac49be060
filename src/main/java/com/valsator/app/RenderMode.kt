package com.valsator.app

/**
 * Rendering mode selector.
 */
enum class RenderMode {
    ANDROID_MONO,
    
    XR_STEREO
}
