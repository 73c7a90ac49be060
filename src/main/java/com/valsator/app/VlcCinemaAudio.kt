package com.valsator.app

import android.content.Context
import android.util.Log
import org.videolan.libvlc.MediaPlayer

/**
 * Attaches the dev-only cinema audio bridge via reflection when it is
 * available; otherwise VLC keeps its stock audio output.
 */
internal object VlcCinemaAudio {
    /**
     * The class is looked up by name, so the build compiles without it. Its attach must be static
     * because it is invoked with a null receiver.
     */
    fun attach(context: Context, player: MediaPlayer): VlcCinemaAudioSession? = try {
        val factory = Class.forName("com.valsator.app.DevVlcCinemaAudio")
            .getMethod("attach", Context::class.java, MediaPlayer::class.java)
        factory.invoke(null, context, player) as VlcCinemaAudioSession?
    } catch (e: ReflectiveOperationException) {
        Log.w("AuraSteamVlc", "Dev bridge unavailable; keeping VLC audio", e)
        null
    } catch (e: LinkageError) {
        Log.w("AuraSteamVlc", "Dev native bridge unavailable; keeping VLC audio", e)
        null
    }
}
