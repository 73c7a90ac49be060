/*
 * Declares the file-private log tag "ValsaTor" for this file's logging.
 */
package com.valsator.app

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.MimeTypes
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

private const val TAG = "ValsaTor"

/**
 * Plays a video with ExoPlayer into a SurfaceTexture on an OES texture that the renderer samples.
 * Sound goes through the cinema audio processor. A video that no decoder takes is handed to the
 * renderer, which moves it to libVLC; while libVLC is active the transport calls go there.
 * ExoPlayer calls run on the main thread; [initGl] and [updateTexture] on the GL thread.
 */
class VideoPlayerManager(private val context: Context, renderer: GLRenderer) {
    data class AudioTrack(val label: String, val language: String)
    data class SubtitleTrack(val label: String, val language: String)

    private val handler = Handler(Looper.getMainLooper())
    private val onAspect = VideoAspectHandler(renderer)
    private val onUnsupported = UnsupportedVideoHandler(renderer)

    @Volatile var oesTextureId = 0
        private set
    private var surfaceTexture: SurfaceTexture? = null
    @Volatile var surface: Surface? = null
        private set
    @Volatile private var frameAvailable = false
    /** The SurfaceTexture's transform of the latest frame. */
    val texMatrix = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }

    private var player: ExoPlayer? = null
    @Volatile var uri: Uri? = null
        private set
    /** The connection that smb:// URIs are read through. */
    @Volatile var smbConnection: SmbConnection? = null

    /** ExoPlayer's tracks, or the MVC sound's while an MVC file plays. */
    @Volatile var audioTracks: List<AudioTrack> = emptyList()
        get() = if (mvcActive) mvcAudio?.audioTracks.orEmpty() else field
        private set
    @Volatile var subtitleTracks: List<SubtitleTrack> = emptyList()
        get() = if (mvcActive) mvcAudio?.subtitleTracks.orEmpty() else field
        private set
    private var audioGroups: List<Pair<Tracks.Group, Int>> = emptyList()
    private var subGroups: List<Pair<Tracks.Group, Int>> = emptyList()
    private var volume = 1f
    /** The sidecar subtitle file played with the video, if any. */
    @Volatile var sidecar: Uri? = null
        private set
    /** The subtitle text on screen now ("" for none). */
    @Volatile var cueText = ""
        private set
    @Volatile var muted = false
        set(value) { field = value; applyVolume() }
    // 3D Blu-ray (MVC): the native decoder's frames, its decoder thread and the sound that clocks it.
    internal val mvcFrames = MvcFrameMailbox()
    @Volatile var mvcActive = false
        private set
    @Volatile private var mvcAudio: MvcAudioPlayer? = null
    private var mvcThread: Thread? = null
    @Volatile private var mvcPlaying = true
    @Volatile private var mvcSeekFraction = -1.0
    /** Main thread: how often [release] ran, so an MVC opening that it overtook is dropped. */
    private var releases = 0
    /** Marks the MVC seek that waits for the length. */
    private val mvcSeekWait = Any()
    /** The subtitle on screen now, from whichever player plays. */
    val currentCue: String get() = if (mvcActive) mvcAudio?.subCue?.text.orEmpty() else cueText
    @Volatile var repeatOne = false
        set(value) {
            field = value
            LibVlcPlayer.repeatOne = value
            player?.repeatMode = if (value) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }

    /** GL thread: the OES texture and the Surface that the decoder writes into. */
    fun initGl() {
        if (oesTextureId != 0 || surface != null) return
        val tex = IntArray(1)
        GLES30.glGenTextures(1, tex, 0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0])
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        oesTextureId = tex[0]
        val st = SurfaceTexture(tex[0]).apply { setOnFrameAvailableListener { frameAvailable = true } }
        surfaceTexture = st
        val s = Surface(st)
        surface = s
        handler.post { player?.setVideoSurface(s) }
    }

    /** GL thread, each frame: latches the newest decoded frame into the OES texture. */
    fun updateTexture() {
        if (!frameAvailable) return
        frameAvailable = false
        try { surfaceTexture?.run { updateTexImage(); getTransformMatrix(texMatrix) } } catch (e: RuntimeException) { Log.w(TAG, "updateTexImage: ${e.message}") }
    }

    /** Main thread: opens [uri] (with a [sidecar] subtitle file) and plays it from its resume point. */
    fun open(uri: Uri, sidecar: Uri? = null) {
        release()
        if (!isBluRayStream(uri) || uri.scheme !in MVC_SCHEMES) return openExo(uri, sidecar)
        // The MVC source reads (for http, over the network) off the main thread; a release or
        // another open in the meantime drops it.
        val ticket = releases
        Thread({
            val source = openMvc(uri)
            handler.post {
                when {
                    ticket != releases -> source?.close()
                    source != null -> playMvc(uri, source)
                    else -> openExo(uri, sidecar)
                }
            }
        }, "MvcOpen").start()
    }

    private fun openExo(uri: Uri, sidecar: Uri?) {
        this.uri = uri
        this.sidecar = sidecar
        val renderersFactory = object : DefaultRenderersFactory(context.applicationContext) {
            override fun buildAudioSink(ctx: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
                DefaultAudioSink.Builder(ctx)
                    .setAudioProcessors(arrayOf(CinemaAudioProcessorFactory.create(ctx)))
                    .build()
        }
        val p = ExoPlayer.Builder(context.applicationContext, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(RoutingDataSourceFactory(context) { smbConnection }))
            .build()
        p.addListener(object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) = onTracks(uri, tracks)
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0)
                    onAspect(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height)
            }
            override fun onCues(cueGroup: CueGroup) {
                cueText = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n").trim()
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "VideoPlayerManager: ${error.errorCodeName} ${error.message}")
                // A container no extractor reads (such as a Blu-ray stream) goes to libVLC too.
                if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) onUnsupported(uri, 0, 0)
            }
        })
        surface?.let { p.setVideoSurface(it) }
        p.volume = if (muted) 0f else volume
        p.repeatMode = if (repeatOne) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        val item = MediaItem.Builder().setUri(uri)
        subtitleMime(sidecar)?.let { mime ->
            item.setSubtitleConfigurations(listOf(MediaItem.SubtitleConfiguration.Builder(sidecar!!)
                .setMimeType(mime).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()))
        }
        p.setMediaItem(item.build())
        val resume = ResumeStore.get(uri)
        if (resume > 0) p.seekTo(resume)
        p.prepare()
        p.playWhenReady = true
        player = p
        Log.i(TAG, "VideoPlayerManager: open $uri (resume at $resume ms)")
    }

    private fun onTracks(uri: Uri, tracks: Tracks) {
        val ag = ArrayList<Pair<Tracks.Group, Int>>(); val at = ArrayList<AudioTrack>()
        val sg = ArrayList<Pair<Tracks.Group, Int>>(); val st = ArrayList<SubtitleTrack>()
        for (g in tracks.groups) for (i in 0 until g.length) {
            val f = g.getTrackFormat(i)
            when (g.type) {
                C.TRACK_TYPE_AUDIO -> { ag += g to i; at += AudioTrack(f.label ?: f.language ?: "Audio ${at.size + 1}", f.language ?: "und") }
                C.TRACK_TYPE_TEXT -> { sg += g to i; st += SubtitleTrack(f.label ?: f.language ?: "Subtitle ${st.size + 1}", f.language ?: "und") }
            }
        }
        audioGroups = ag; audioTracks = at; subGroups = sg; subtitleTracks = st
        val video = tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO } ?: return
        val format = video.getTrackFormat(0)
        if (format.frameRate > 0f) RefreshRateController.matchToFps(format.frameRate)
        if (!video.isSupported) {
            Log.w(TAG, "VideoPlayerManager: no decoder for ${format.sampleMimeType} (${durationMs()} ms); handing $uri on")
            onUnsupported(uri, format.width, format.height)
        }
    }

    /**
     * Any thread but the main one: the native MVC decoder opened on a Blu-ray stream file; null,
     * with the reason logged, when it cannot open it.
     */
    private fun openMvc(uri: Uri): MvcSource? {
        val bytes: MvcByteSource? = when (uri.scheme) {
            "content" -> context.contentResolver.openFileDescriptor(uri, "r")?.let(::MvcFdSource)
            "http", "https" -> MvcHttpSource(uri.toString())
            else -> null
        }
        val source = try {
            if (bytes != null) MvcSource(bytes, bytes.size) else MvcSource(uri.path ?: "")
        } catch (e: LinkageError) {
            bytes?.close()
            Log.w(TAG, "VideoPlayerManager: MVC decoder unavailable (${e.message}); $uri plays through ExoPlayer")
            return null
        }
        if (!source.isOpen()) {
            source.close()
            Log.w(TAG, "VideoPlayerManager: MVC decoder could not open $uri; it plays through ExoPlayer")
            return null
        }
        return source
    }

    /** Main thread: plays [source] from its resume point, both views into [mvcFrames], clocked by its sound. */
    private fun playMvc(uri: Uri, source: MvcSource) {
        this.uri = uri
        mvcActive = true; mvcPlaying = true; mvcSeekFraction = -1.0
        val audio = MvcAudioPlayer(context, uri).also { it.setVolume(volume); it.start() }
        mvcAudio = audio
        mvcThread = Thread({ decodeMvc(source, audio) }, "MvcDecoder").apply { isDaemon = true; start() }
        Log.i(TAG, "VideoPlayerManager: MVC ${source.width}x${source.height} $uri")
        ResumeStore.get(uri).takeIf { it > 0 }?.let(::seekTo)
    }

    /** Decoder thread: frames paced by their time against the sound's clock, flipped bottom row first as GL keeps textures. */
    private fun decodeMvc(source: MvcSource, audio: MvcAudioPlayer) {
        var wallStartMs = -1L; var firstPtsMs = 0L
        try {
            while (mvcActive) {
                val seek = mvcSeekFraction
                if (seek >= 0) { mvcSeekFraction = -1.0; source.seekTo(seek); wallStartMs = -1L }
                if (!mvcPlaying) { Thread.sleep(10); wallStartMs = -1L; continue }
                if (!source.decodeNext()) break
                val ptsMs = source.ptsNs / 1_000_000
                if (wallStartMs < 0) { wallStartMs = android.os.SystemClock.uptimeMillis(); firstPtsMs = ptsMs }
                while (mvcActive && mvcPlaying && mvcSeekFraction < 0) {
                    val clock = if (audio.hasClock) audio.positionMs else firstPtsMs + android.os.SystemClock.uptimeMillis() - wallStartMs
                    if (ptsMs - clock <= MVC_LEAD_MS) break
                    Thread.sleep(2)
                }
                val w = source.width; val h = source.height
                val left = source.left() ?: continue
                val frame = mvcFrames.acquireForWrite(w, h) ?: continue
                copyFlipped(left, frame.left, w, h)
                copyFlipped(source.right() ?: left, frame.right, w, h)
                mvcFrames.publish(frame)
            }
        } catch (_: InterruptedException) {
        } finally {
            source.close()
        }
    }

    private fun copyFlipped(src: java.nio.ByteBuffer, dst: java.nio.ByteBuffer, w: Int, h: Int) {
        val row = w * 4
        for (y in 0 until h) {
            val from = src.duplicate().apply { position(y * row); limit(y * row + row) }
            dst.position((h - 1 - y) * row); dst.put(from)
        }
        dst.position(0)
    }

    /** Stops ExoPlayer and frees the Surface for another producer, keeping the open URI. */
    fun stopForFallback() {
        player?.clearVideoSurface()
        player?.release()
        player = null
    }

    val isOpen: Boolean get() = uri != null

    fun play() = when {
        mvcActive -> { mvcPlaying = true; mvcAudio?.setPlaying(true) ?: Unit }
        LibVlcPlayer.isActive -> LibVlcPlayer.play()
        else -> player?.play() ?: Unit
    }

    fun pause() {
        when {
            mvcActive -> { mvcPlaying = false; mvcAudio?.setPlaying(false) }
            LibVlcPlayer.isActive -> LibVlcPlayer.pause()
            else -> player?.pause()
        }
        saveResume()
    }

    fun isPlaying(): Boolean = when {
        mvcActive -> mvcPlaying
        LibVlcPlayer.isActive -> LibVlcPlayer.isPlaying()
        else -> player?.isPlaying == true
    }

    fun seekTo(ms: Long): Unit = when {
        mvcActive -> {
            val duration = durationMs(); val audio = mvcAudio
            if (duration > 0) {
                audio?.seekTo(ms)
                mvcSeekFraction = (ms.toDouble() / duration).coerceIn(0.0, 1.0)
            } else {
                // The decoder seeks by fraction: until the sound knows the length, the latest seek waits for it.
                handler.removeCallbacksAndMessages(mvcSeekWait)
                handler.postDelayed({ if (mvcAudio === audio) seekTo(ms) }, mvcSeekWait, MVC_SEEK_WAIT_MS); Unit
            }
        }
        LibVlcPlayer.isActive -> LibVlcPlayer.seekTo(ms)
        else -> player?.seekTo(ms.coerceAtLeast(0)) ?: Unit
    }

    fun positionMs(): Long = when {
        mvcActive -> mvcAudio?.positionMs ?: 0L
        LibVlcPlayer.isActive -> LibVlcPlayer.getPositionMs()
        else -> player?.currentPosition ?: 0L
    }

    fun durationMs(): Long = when {
        mvcActive -> mvcAudio?.durationMs ?: 0L
        LibVlcPlayer.isActive -> LibVlcPlayer.getDurationMs()
        else -> player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L
    }

    fun getVolume() = volume

    fun setVolume(v: Float) {
        volume = v.coerceIn(0f, 1f)
        applyVolume()
    }

    private fun applyVolume() {
        val v = if (muted) 0f else volume
        when {
            mvcActive -> mvcAudio?.setVolume(v)
            LibVlcPlayer.isActive -> LibVlcPlayer.setVolume(v)
            else -> player?.volume = v
        }
    }

    fun selectAudioTrack(index: Int) {
        if (mvcActive) { mvcAudio?.selectAudioTrack(index); return }
        if (LibVlcPlayer.isActive) return LibVlcPlayer.setAudioByIndex(index)
        val p = player ?: return
        val (group, i) = audioGroups.getOrNull(index) ?: return
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i)).build()
    }

    /** A negative or unknown index turns subtitles off. */
    fun selectSubtitleTrack(index: Int) {
        if (mvcActive) { mvcAudio?.selectSubtitleTrack(index); return }
        if (LibVlcPlayer.isActive) return LibVlcPlayer.setSubtitleByIndex(index)
        val p = player ?: return
        val chosen = subGroups.getOrNull(index)
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().apply {
            if (chosen == null) clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            else setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setOverrideForType(TrackSelectionOverride(chosen.first.mediaTrackGroup, chosen.second))
        }.build()
    }

    private fun saveResume() {
        val u = uri ?: return
        val pos = positionMs(); val dur = durationMs()
        ResumeStore.save(u, pos, dur)
        ResumeStore.saveLast(u, u.lastPathSegment ?: u.toString(), pos, dur)
    }

    /** Main thread: saves the resume point and stops both players; an MVC file still opening is dropped. */
    fun release() {
        releases++
        if (uri == null) return
        saveResume()
        RefreshRateController.restore()
        stopForFallback()
        LibVlcPlayer.stop()
        if (mvcActive) {
            mvcActive = false
            mvcThread?.interrupt(); mvcThread?.join(1000); mvcThread = null
            mvcAudio?.release(); mvcAudio = null
            mvcFrames.clear()
        }
        uri = null; sidecar = null; cueText = ""
        audioTracks = emptyList(); subtitleTracks = emptyList()
    }
}

/** The media3 MIME type of a sidecar subtitle file by its extension; null when unknown. */
private fun subtitleMime(uri: Uri?): String? = when (uri?.lastPathSegment?.substringAfterLast('.')?.lowercase()) {
    "srt" -> MimeTypes.APPLICATION_SUBRIP
    "vtt" -> MimeTypes.TEXT_VTT
    "ass", "ssa" -> MimeTypes.TEXT_SSA
    else -> null
}

/** Blu-ray stream files, which the MVC decoder plays in 3D. */
private fun isBluRayStream(uri: Uri) = uri.lastPathSegment?.substringAfterLast('.')?.lowercase() in setOf("m2ts", "mts", "ssif")

private val MVC_SCHEMES = setOf("file", "content", "http", "https")

/** How far ahead of the sound's clock an MVC frame may be handed over. */
private const val MVC_LEAD_MS = 8L

/** How often an MVC seek looks again for the length, which the sound's poller reads every 40 ms. */
private const val MVC_SEEK_WAIT_MS = 40L
