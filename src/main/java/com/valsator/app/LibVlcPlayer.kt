package com.valsator.app

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.Surface
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Video playback with subtitle and audio track selection through libVLC.
 */
object LibVlcPlayer {
  private const val TAG = "AuraVLC"
  private var libVLC: LibVLC? = null
  private var mp: MediaPlayer? = null
  /** The descriptor a content Uri plays from; closed in stop(). */
  private var pfd: android.os.ParcelFileDescriptor? = null
  @Volatile var isActive = false
    private set
  @Volatile var subtitlesOn = false
    private set
  @Volatile var ended = false
    private set
  @Volatile var repeatOne = false

  private fun ensureLib(ctx: Context): LibVLC =
      libVLC ?: LibVLC(ctx.applicationContext, arrayListOf(
          "--no-osd",
          "--no-stats",
      )).also { libVLC = it }

  fun start(
      ctx: Context,
      uri: Uri,
      surface: Surface,
      width: Int,
      height: Int,
  ) {
    // Releases any previous player and cinema audio first, so at most one MediaPlayer is alive and
    // the flags start from a clean state.
    stop()
    ended = false
    try {
      val lib = ensureLib(ctx)
      val p = MediaPlayer(lib)
      // Tell libVLC which Surface to render video into.
      val vout = p.vlcVout
      vout.setVideoSurface(surface, null)
      // Scale the decoded frame to the viewport size (1920x1080 when unknown).
      val w = if (width > 0) width else 1920
      val h = if (height > 0) height else 1080
      vout.setWindowSize(w, h)
      vout.attachViews()

      val media = makeMedia(ctx, lib, uri) ?: run {
        Log.e(TAG, "could not open media: $uri")
        p.release(); return
      }
      // Software decoding only.
      media.setHWDecoderEnabled(false, false)
      p.setMedia(media)
      media.release()
      p.setEventListener { e ->
        when (e.type) {
          MediaPlayer.Event.EndReached -> {
            // Read on every EndReached, so changing repeatOne takes effect at the next end of the
            // track.
            if (repeatOne) {
              Log.i(TAG, "EndReached — repeat")
              // Reads mp rather than p, so an end event arriving after stop() does nothing. If the
              // restart throws, the track is reported as ended.
              try { mp?.setTime(0L); mp?.play() } catch (_: Exception) { ended = true }
            } else {
              ended = true
              Log.i(TAG, "event EndReached")
            }
          }
          MediaPlayer.Event.Playing -> {
            ended = false
            Log.i(TAG, "event Playing")
          }
          MediaPlayer.Event.EncounteredError -> Log.e(TAG, "event EncounteredError")
          MediaPlayer.Event.Vout -> Log.i(TAG, "event Vout: count=${e.voutCount}")
        }
      }
      // Stored before attaching audio and calling play(), so the event listener's mp refers to
      // this player.
      mp = p
      // Attach the cinema audio chain to this player.
      cinemaAudio = VlcCinemaAudio.attach(ctx, p)
      p.play()
      isActive = true
      subtitlesOn = false
      Log.i(TAG, "libVLC playing $uri (${w}x${h})")
    } catch (t: Throwable) {
      Log.e(TAG, "start failed: ${t.message}")
      stop()
    }
  }

  /** Build a libVLC [Media] for the Uri: file Uris by path, content Uris
   *  through a file descriptor, everything else by Uri. Returns null when
   *  the media can't be opened. */
  private fun makeMedia(ctx: Context, lib: LibVLC, uri: Uri): Media? = try {
    when (uri.scheme?.lowercase()) {
      "file" -> Media(lib, uri.path)
      "http", "https", "rtsp" -> Media(lib, uri)
      "content" -> {
        // A content Uri that yields no descriptor makes makeMedia return null, and start() then
        // releases the player.
        ctx.contentResolver.openFileDescriptor(uri, "r")?.let {
          pfd = it
          Media(lib, it.fileDescriptor)
        }
      }
      else -> Media(lib, uri)
    }
  } catch (t: Throwable) {
    Log.e(TAG, "makeMedia: ${t.message}")
    null
  }

  fun play() { try { mp?.play() } catch (_: Exception) {} }
  fun pause() { try { mp?.pause() } catch (_: Exception) {} }
  fun isPlaying(): Boolean = try { mp?.isPlaying == true } catch (_: Exception) { false }
  fun getPositionMs(): Long = try { mp?.time ?: 0L } catch (_: Exception) { 0L }
  fun getDurationMs(): Long = try { mp?.length ?: 0L } catch (_: Exception) { 0L }
  fun seekTo(ms: Long) { try { mp?.setTime(ms) } catch(_:Exception){} }
  /**
   * Maps a 0..1 gain to libVLC's 0..100 scale, e.g. 0.75 gives 75, 1.5 is clamped to 100 and -0.2
   * to 0.
   */
  fun setVolume(v: Float) { try { mp?.setVolume((v * 100f).toInt().coerceIn(0,100)) } catch (_: Exception) {} }

  /**
   * Turns subtitles off when they are on; otherwise selects the first
   * real subtitle track (id >= 0), if libVLC reports one.
   * Returns whether subtitles are on afterwards.
   */
  fun toggleSubtitles(): Boolean {
    val p = mp ?: run {
      Log.w(TAG, "toggleSubtitles: no player")
      return false
    }
    try {
      val tracks = p.spuTracks
      Log.i(TAG, "toggleSubtitles: spuTracksCount=${p.spuTracksCount} " +
            "tracks=${tracks?.joinToString { "[${it.id}]${it.name}" } ?: "null"} " +
            "current=${p.spuTrack}")
      if (subtitlesOn) {
        p.setSpuTrack(-1)
        subtitlesOn = false
        Log.i(TAG, "subtitles OFF")
      } else {
        // First track that isn't the "disable" entry (id -1).
        val target = tracks?.firstOrNull { it.id >= 0 }?.id
        if (target != null) {
          val ok = p.setSpuTrack(target)
          // Marked on even when setSpuTrack reports failure; the result is only logged.
          subtitlesOn = true
          Log.i(TAG, "subtitles ON (spu track $target, setSpuTrack=$ok)")
        } else {
          Log.i(TAG, "no subtitle tracks reported by libVLC yet")
        }
      }
    } catch (t: Throwable) {
      Log.e(TAG, "toggleSubtitles: ${t.message}")
    }
    // Stays false when no real track was found, so callers can retry once libVLC has parsed the
    // tracks.
    return subtitlesOn
  }

  /** Does libVLC currently report any subtitle tracks (real, excluding "disable")? */
  fun getHasSubtitles(): Boolean {
    return try {
      (mp?.spuTracks?.count { it.id >= 0 } ?: 0) > 0
    } catch (_: Exception) { false }
  }

  /** Labels of the real subtitle tracks, in libVLC's order. */
  fun getSubtitleLabels(): List<String> {
    return try {
      mp?.spuTracks?.filter { it.id >= 0 }?.map { it.name ?: "Subtitle" } ?: emptyList()
    } catch (_: Exception) { emptyList() }
  }

  /** Labels of the real audio tracks, in libVLC's order. */
  fun getAudioLabels(): List<String> {
    return try {
      mp?.audioTracks?.filter { it.id >= 0 }?.map { it.name ?: "Audio" } ?: emptyList()
    } catch (_: Exception) { emptyList() }
  }

  /** Index of the currently selected subtitle in the spuTracks list,
   *  or -1 if none. */
  val currentSubtitleIndex: Int
    get() = try {
      val tracks = mp?.spuTracks?.filter { it.id >= 0 } ?: return -1
      // The index is into the filtered list, matching getSubtitleLabels; it is -1 when the disable
      // entry (-1) is selected.
      tracks.indexOfFirst { it.id == (mp?.spuTrack ?: -1) }
    } catch (_: Exception) { -1 }

  /** Index of the currently selected audio track within the audio labels
   *  list, or 0 if it can't be found. */
  val currentAudioIndex: Int
    get() = try {
      val tracks = mp?.audioTracks?.filter { it.id >= 0 } ?: return 0
      val idx = tracks.indexOfFirst { it.id == (mp?.audioTrack ?: -1) }
      // Falls back to 0, the first label, so callers always get a usable position.
      if (idx >= 0) idx else 0
    } catch (_: Exception) { 0 }

  fun setSubtitleByIndex(idx: Int) {
    val p = mp ?: return
    try {
      // Any negative index turns subtitles off.
      if (idx < 0) {
        p.setSpuTrack(-1); subtitlesOn = false; return
      }
      val tracks = p.spuTracks?.filter { it.id >= 0 } ?: return
      // An index past the end is ignored and leaves the current track unchanged.
      val target = tracks.getOrNull(idx) ?: return
      p.setSpuTrack(target.id)
      subtitlesOn = true
    } catch (t: Throwable) { Log.e(TAG, "setSubtitleByIndex: ${t.message}") }
  }

  fun setAudioByIndex(idx: Int) {
    val p = mp ?: return
    try {
      val tracks = p.audioTracks?.filter { it.id >= 0 } ?: return
      val target = tracks.getOrNull(idx) ?: return
      p.setAudioTrack(target.id)
    } catch (t: Throwable) { Log.e(TAG, "setAudioByIndex: ${t.message}") }
  }

  fun stop() {
    // Let the cinema audio chain detach before the player is released.
    cinemaAudio?.beforeStop()
    try {
      mp?.let { p ->
        p.stop()
        try { p.vlcVout.detachViews() } catch (_: Exception) {}
        p.release()
      }
    } catch (_: Exception) {}
    // Closed only after the player is released.
    cinemaAudio?.close()
    cinemaAudio = null
    mp = null
    try { pfd?.close() } catch (_: Exception) {}
    pfd = null
    isActive = false
    subtitlesOn = false
  }

  /**
   * Set in start() and cleared in stop(); it is null whenever no player is active.
   */
  private var cinemaAudio: VlcCinemaAudioSession? = null
}
