package com.valsator.app

import android.content.Context
import android.net.Uri
import android.util.Log
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * MVC audio path played through libVLC (DTS and other codecs).
 * Keeps track of the playback position and duration for the caller.
 */
class MvcVlcAudio(private val context: Context, private val uri: Uri) {

    private val tag = "AuraMVCVlc"
    private var lib: LibVLC? = null
    private var mp: MediaPlayer? = null
    private var pfd: android.os.ParcelFileDescriptor? = null

    @Volatile var positionMs: Long = 0L; private set
    @Volatile var durationMs: Long = 0L; private set
    @Volatile var isReady = false; private set

    // Pending position/track saved rakho aur play hote hi usi par apply karo.
    @Volatile private var pendingSeekMs: Long = -1L
    @Volatile private var pendingTrackOrder: Int = -1

    // Audio effect session attached to the VLC player.
    private var cinemaAudio: VlcCinemaAudioSession? = null

    var volume: Float = 1f
        set(v) {
            field = v
            // Maps 0..1 onto libVLC's 0..100 scale, e.g. 0.75 -> 75 and 1.4 -> 100. With no player
            // yet, the value is only stored, and start() applies it.
            try { mp?.volume = (v * 100f).toInt().coerceIn(0, 100) } catch (_: Exception) {}
        }

    fun start() {
        try {
            val libvlc = LibVLC(
                context.applicationContext,
                arrayListOf("--no-osd", "--no-video", "--no-stats")
            )
            lib = libvlc
            val player = MediaPlayer(libvlc)
            val media = makeMedia(libvlc, uri)
            if (media == null) {
                // Couldn't open at all -> log it and give up.
                Log.e(tag, "could not open media for audio: $uri")
                player.release(); libvlc.release(); lib = null
                return
            }
            media.addOption(":no-video")
            player.media = media
            // The player now holds the media, so this local reference is dropped.
            media.release()
            player.volume = (volume * 100f).toInt().coerceIn(0, 100)

            player.setEventListener { ev: MediaPlayer.Event ->
                when (ev.type) {
                    MediaPlayer.Event.Playing -> { isReady = true
                        Log.i(tag, "vlc audio playing")
                        // Seek and track choice wait for the Playing event because startAt stores
                        // them before the player exists; every Playing event calls this.
                        applyPending() }
                    MediaPlayer.Event.EncounteredError -> Log.e(tag, "vlc audio error")
                    // If reading the length throws, the last known duration is kept.
                    MediaPlayer.Event.LengthChanged -> durationMs = try { player.length } catch (_: Exception) { durationMs }
                    MediaPlayer.Event.TimeChanged -> positionMs = try { player.time } catch (_: Exception) { positionMs }
                }
            }

            mp = player
            // Attach the VLC output audio session.
            cinemaAudio = VlcCinemaAudio.attach(context, player)
            player.play()
            Log.i(tag, "MvcVlcAudio started (DTS/other via libVLC): " + uri)
        } catch (t: Throwable) {
            Log.e(tag, "start failed: ${t.message}")
            // Tears down whatever was created before the failure.
            release()
        }
    }

    /** content:// opens through a ParcelFileDescriptor.
     *  Returns null when nothing could be opened. */
    private fun makeMedia(l: LibVLC, uri: Uri): Media? {
        return try {
            when (uri.scheme?.lowercase()) {
                "content" -> {
                    // A null descriptor yields a null Media, and start() then gives up.
                    pfd = context.contentResolver.openFileDescriptor(uri, "r")
                    pfd?.let { Media(l, it.fileDescriptor) }
                }
                "file" -> Media(l, uri.path)
                "http", "https", "rtsp" -> Media(l, uri)
                else -> Media(l, uri)
            }
        } catch (t: Throwable) { Log.e(tag, "makeMedia: ${t.message}"); null }
    }

    fun setPlaying(playing: Boolean) {
        try { if (playing) mp?.play() else mp?.pause() } catch (_: Exception) {}
    }
    fun seekTo(ms: Long) { try { mp?.time = ms.coerceAtLeast(0L) } catch (_: Exception) {} }

    /** Start libVLC, then jump to ms and pick the audio track once playing. */
    fun startAt(ms: Long, order: Int) {
        // Position/track play ke baad apply honge via applyPending()
        pendingSeekMs = ms; pendingTrackOrder = order
        start()
    }

    private fun applyPending() {
        // Resetting to -1 makes later Playing events, such as after a resume, skip the seek.
        try { if (pendingSeekMs >= 0) { mp?.time = pendingSeekMs; pendingSeekMs = -1L } } catch (_: Exception) {}
        if (pendingTrackOrder >= 0) { selectAudioByOrder(pendingTrackOrder); pendingTrackOrder = -1 }
    }

    /** Select the n-th audio track, skipping entries with a negative id. */
    fun selectAudioByOrder(order: Int) {
        // Before start() has made the player, the order is kept for applyPending once playback
        // begins.
        val p = mp ?: run { pendingTrackOrder = order; return }
        try {
            val tracks = p.audioTracks ?: return
            // Order counts only tracks with a non-negative id. With ids [-1, 1, 2], order 0 picks
            // 1. An order out of range changes nothing.
            val audio = tracks.filter { it.id >= 0 }
            audio.getOrNull(order)?.let { p.audioTrack = it.id }
        } catch (t: Throwable) { Log.e(tag, "selectAudioByOrder: ${t.message}") }
    }

    fun release() {
        // Notify the audio session before the player stops.
        cinemaAudio?.beforeStop()
        // The session is told before the stop and closed after release, and libVLC is freed only
        // after the player.
        try { mp?.stop(); mp?.release() } catch (_: Exception) {}
        cinemaAudio?.close(); cinemaAudio = null
        mp = null
        try { lib?.release() } catch (_: Exception) {}
        lib = null; isReady = false
        try { pfd?.close() } catch (_: Exception) {}
        pfd = null
    }
}
