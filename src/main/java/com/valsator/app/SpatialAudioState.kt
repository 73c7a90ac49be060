package com.valsator.app

/**
 * Where the screen lies for the listener: azimuth in radians, 0 straight ahead, positive to the
 * right. Set by the renderer each frame and read by the audio threads.
 */
object SpatialAudioState {
    val enabled: Boolean get() = Prefs.spatialAudio

    @Volatile var azimuthRad = 0.0
}
