package com.valsator.app

import android.content.Context
import android.util.Log
import androidx.media3.common.audio.AudioProcessor

/**
 * Dev-only factory for the cinema movie processor with its four cinema-room profiles.
 * Movie audio is handled as decoded PCM only.
 */
object DevCinemaAudioFactory {
    /**
     * Most recently created processor; volatile so other threads see the latest assignment.
     */
    @Volatile var lastProcessor: SteamCinemaAudioProcessor? = null

    const val PREFS = "steam_audio_experiment"
    const val ENABLED = "movies_enabled"

    @JvmStatic
    fun create(context: Context): AudioProcessor {
        // The movies_enabled setting is not consulted; the Movies processor is always selected.
        CinemaAudioExperiment.poseListener = DevCinemaPose
        Log.i("AuraSteamAudio", "Cinema movie processor selected; four cinema rooms, decoded PCM only")
        // Every call builds a new processor and replaces lastProcessor.
        return SteamCinemaAudioProcessor()
            .also { lastProcessor = it }
    }
}
