/*
 * Builds the audio processor by loading a dev factory class through reflection and calling its
 * create(Context). If the class, the method or a native dependency cannot be loaded or linked, it
 * logs a warning and returns SpatialAudioProcessor.
 */
package com.valsator.app

import android.content.Context
import android.util.Log

import androidx.media3.common.audio.AudioProcessor

object CinemaAudioProcessorFactory {
    fun create(context: Context): AudioProcessor {
        try {
            val factory = Class.forName("com.valsator.app.DevCinemaAudioFactory")
            // invoke with a null receiver only works when create is static. A ClassCastException
            // from the result is not among the caught types.
            return factory.getMethod("create", Context::class.java).invoke(null, context) as AudioProcessor
        } catch (e: ReflectiveOperationException) {
            Log.w("AuraSteamAudio", "Dev engine unavailable; retaining existing audio", e)
        } catch (e: LinkageError) {
            Log.w("AuraSteamAudio", "Dev native dependency unavailable; retaining existing audio", e)
        }
        return SpatialAudioProcessor()
    }
}
