/*
 * Plays only a file's audio and subtitles through an ExoPlayer, and hands the audio to an
 * MvcVlcAudio fallback when no audio track is decodable. start posts the player setup to the main
 * handler. The listener's onTracksChanged then sets hasAudio and hasSubs, rebuilds the menu track
 * lists and may launch the fallback, while onCues turns each cue batch into a SubCue. A 40 ms
 * poller on the same handler copies position, duration and readiness from whichever path is live
 * into volatile fields that other threads read. Track, subtitle and mute changes are posted to
 * that handler, so they run in call order after setup.
 */
package com.valsator.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

import java.util.Locale

/**
 * Audio transport for MVC mode. Plays the file's audio with ExoPlayer (video track type disabled),
 * giving play/pause/seek, a clock, and track lists that back the audio/subtitle menus.
 *
 * If ExoPlayer can't decode any of the file's audio tracks (e.g. DTS), the audio is played through
 * libVLC via [MvcVlcAudio] instead, which then drives the clock.
 *
 * ExoPlayer needs a Looper thread, so all ExoPlayer calls are posted to the main handler.
 */
class MvcAudioPlayer(private val context: Context, private val uri: Uri) {

    /**
     * Set and read on the main handler; it is null before start's posted task runs and after
     * release, so every posted action returns early or no-ops on null.
     */
    private var player: ExoPlayer? = null
    /**
     * Single queue for all player work, so setup, selections, mute changes and release run in the
     * order they were posted.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile var isReady = false
    /**
     * Only replaced by a positive duration, so it keeps the last known length while the source
     * still reports it as unknown.
     */
    @Volatile var durationMs = 0L
    @Volatile var positionMs = 0L

    // libVLC audio fallback (used when ExoPlayer can't decode the file's audio, e.g. DTS).
    @Volatile private var vlcAudio: MvcVlcAudio? = null
    @Volatile private var vlcTriedFor: String? = null   // last uri we started a VLC fallback for (dedupe onTracksChanged)
    /**
     * True exactly while a fallback instance exists; it turns false again when an
     * ExoPlayer-decodable track is picked, or on release.
     */
    val usingVlc get() = vlcAudio != null
    /** True when ExoPlayer found a decodable audio track. [hasClock] also accepts a ready
     *  VLC fallback, so the clock is usable when ExoPlayer decoded no audio. */
    @Volatile var hasAudio = false

    val hasClock: Boolean get() = hasAudio || vlcAudio?.isReady == true
    /**
     * Applies to both paths: VLC directly on the caller's thread, ExoPlayer via the handler. While
     * VLC is live, ExoPlayer keeps running at volume 0.
     */
    fun setPlaying(playing: Boolean) {
        vlcAudio?.setPlaying(playing)
        handler.post { player?.playWhenReady = playing }
    }
    /**
     * Negative targets are clamped to 0 for ExoPlayer only; the VLC path receives ms unchanged.
     */
    fun seekTo(ms: Long) {
        vlcAudio?.seekTo(ms)
        handler.post { player?.seekTo(ms.coerceAtLeast(0)) }
    }
    /**
     * The fallback is dropped at once, but ExoPlayer teardown and removal of the poller are
     * posted, so they run after any task already queued; a fallback such a task starts goes too.
     */
    fun release() {
        vlcAudio?.release(); vlcAudio = null
        handler.post { handler.removeCallbacks(poller); vlcAudio?.release(); vlcAudio = null; player?.release(); player = null; isReady = false }
    }

    // Audio tracks, including ones ExoPlayer can't decode (those play through libVLC).
    @Volatile var audioTracks: List<VideoPlayerManager.AudioTrack> = emptyList()
    /**
     * Index into audioTracks, not into a Tracks.Group; set from ExoPlayer's selection by
     * rebuildTrackLists and by selectAudioTrack.
     */
    @Volatile var activeAudioIndex = 0

    @Volatile var subtitleTracks: List<VideoPlayerManager.SubtitleTrack> = emptyList()
    /**
     * -1 means no subtitle track chosen.
     */
    @Volatile var activeSubtitleIndex = -1
    /**
     * Flattened to one entry per track across all audio groups, so list index i gives the group
     * and in-group index for a TrackSelectionOverride.
     */
    private var audioGroups: List<Pair<Tracks.Group, Int>> = emptyList()  // index → (group, trackIndex)
    /**
     * Holds ExoPlayer's supported flag per track, which decides in selectAudioTrack whether
     * ExoPlayer or VLC plays the choice.
     */
    private var audioDecodable: List<Boolean> = emptyList()               // parallel to audioTracks
    private var subGroups: List<Pair<Tracks.Group, Int>> = emptyList()
    /**
     * Set the first time more than one audio track is seen, so the system-language match runs once
     * per instance.
     */
    private var audioAutoSelected = false

    /**
     * Requested subtitle state; onTracksChanged reads it to apply a track once a supported one
     * appears.
     */
    @Volatile var subtitlesOn = false
    /** Latest subtitle cue, or null when nothing is on screen. */
    @Volatile var subCue: SubCue? = null

    /** Turn subtitles on (first supported text track) or off. */
    fun setSubtitles(on: Boolean) {
        subtitlesOn = on
        handler.post {
            val p = player ?: return@post
            if (on) {
                // Reset so that, if no supported text track exists yet, onTracksChanged applies
                // one later.
                subsApplied = false
                // Always the first supported text group and its track 0, regardless of
                // activeSubtitleIndex.
                val g = p.currentTracks.groups.firstOrNull { g -> g.type == C.TRACK_TYPE_TEXT && (0 until g.length).any { g.isTrackSupported(it) } }
                val builder = p.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                if (g != null) {
                    subsApplied = true
                    builder.setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, 0))
                }
                // Text is enabled even when no group was found; the override is then set by
                // onTracksChanged once tracks arrive.
                p.trackSelectionParameters = builder.build()
                return@post
            }
            // Cleared here because disabling the text type stops further onCues batches, so the
            // last cue would otherwise stay on screen.
            subCue = null
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        }
    }

    /**
     * Immutable snapshot of one onCues batch, replaced whole each time, so a reader on another
     * thread sees either the old cue or the new one.
     */
    class SubCue(
        val bitmap: Bitmap?,        // image-based (DVB/VobSub); position comes from posX/posY
        val text: String,           // joined text of all cues in the batch
        val posX: Float,            // normalized position, 0..1 (<0 = unspecified)
        val posY: Float,            // normalized fraction-from-top of the cue box (0..1; <0 = unspecified)
        val widthFrac: Float,       // normalized cue box width (<0 = unspecified)
    )

    /** Sets up ExoPlayer (audio) and starts. */
    fun start() {
        /**
         * ExoPlayer's listener callbacks arrive on the thread it is built on, so building it
         * inside this posted task keeps every callback on the main looper too.
         */
        handler.post {
            try {
                // Audio sink runs the processor from CinemaAudioProcessorFactory.
                val renderersFactory = object : DefaultRenderersFactory(context.applicationContext) {
                    // Replaces the default sink so decoded audio passes through the single
                    // processor; the float-output and playback-params flags are not used.
                    override fun buildAudioSink(
                        ctx: Context,
                        enableFloatOutput: Boolean,
                        enableAudioTrackPlaybackParams: Boolean,
                    ): AudioSink = DefaultAudioSink.Builder(ctx)
                        .setAudioProcessors(arrayOf(CinemaAudioProcessorFactory.create(ctx)))
                        .build()
                }
                val p = ExoPlayer.Builder(context.applicationContext, renderersFactory).build()
                // Video is disabled at the track-selection level, so ExoPlayer selects only audio
                // and text.
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                    .build()
                p.setMediaItem(MediaItem.fromUri(uri))
                // Uses the stored volume, so a setVolume made before start takes effect.
                p.volume = volume
                p.addListener(object : Player.Listener {
                    override fun onTracksChanged(tracks: Tracks) {
                        // A group counts only if one of its tracks is supported; a file whose
                        // audio is all unsupported yields false and triggers the fallback below.
                        hasAudio = tracks.groups.any { g -> g.type == C.TRACK_TYPE_AUDIO && (0 until g.length).any { g.isTrackSupported(it) } }
                        hasSubs = tracks.groups.any { g -> g.type == C.TRACK_TYPE_TEXT && (0 until g.length).any { g.isTrackSupported(it) } }
                        rebuildTrackLists(tracks)
                        // No audio track ExoPlayer can actually decode → hand the audio to libVLC, which
                        // decodes it (e.g. DTS) and drives the clock from VLC's own player.
                        if (!hasAudio) {
                            Log.w(TAG, "no ExoPlayer-decodable audio (DTS?) — falling back to libVLC")
                            // Compares against the source string so repeated track callbacks start
                            // at most one fallback; vlcTriedFor is never cleared, so this branch
                            // won't start another after one has been released.
                            if (vlcTriedFor != uri.toString()) {
                                vlcTriedFor = uri.toString()
                                // ExoPlayer stays on for seeking, subtitles and track lists, but
                                // is silenced so only VLC is heard.
                                player?.volume = 0f
                                vlcAudio = MvcVlcAudio(context, uri).apply { volume = if (muted) 0f else this@MvcAudioPlayer.volume; start() }
                            }
                        }
                        // Keep subtitles selected as soon as a supported text track exists.
                        if (subtitlesOn && !subsApplied) {
                            // Same pick as setSubtitles: the first supported text group and its
                            // track 0.
                            tracks.groups.firstOrNull { g -> g.type == C.TRACK_TYPE_TEXT && (0 until g.length).any { g.isTrackSupported(it) } }?.let { g ->
                                subsApplied = true
                                player?.trackSelectionParameters = player!!.trackSelectionParameters.buildUpon()
                                    .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, 0)).build()
                                // Only fills in the index when none was chosen; identity matching
                                // finds the group's first entry in subGroups, or 0 if it is
                                // absent.
                                if (activeSubtitleIndex < 0) {
                                    activeSubtitleIndex = subGroups.indexOfFirst { it.first === g }.coerceAtLeast(0)
                                }
                            }
                        }
                    }
                    override fun onCues(cues: CueGroup) {
                        // Image-based subtitles (DVB/VobSub) → Bitmap with a position; text-based
                        // (SRT/ASS/WebVTT) → text. Picked per onCues batch.
                        val cue = cues.cues.firstOrNull { it.bitmap != null }
                            ?: cues.cues.firstOrNull()
                        // An empty batch gives null, which clears the on-screen cue.
                        subCue = cue?.let { c ->
                            val bmp = c.bitmap
                            // Text comes from every cue in the batch, not only the chosen one;
                            // cues "Hi" and "there" give "Hi" and "there" joined by a newline.
                            val text = cues.cues.mapNotNull { it.text?.toString() }.joinToString("\n").trim()
                            SubCue(
                                bitmap = bmp,
                                text = text,
                                posX = if (c.position != Cue.DIMEN_UNSET) c.position else -1f,
                                posY = when {
                                    // The line value is used only as a fraction; a line-number
                                    // type maps to -1, unspecified.
                                    c.line != Cue.DIMEN_UNSET && c.lineType == Cue.LINE_TYPE_FRACTION -> c.line
                                    else -> -1f
                                },
                                widthFrac = if (c.size != Cue.DIMEN_UNSET) c.size else -1f,
                            )
                        }
                    }
                    // Errors are only logged; the poller keeps reporting whatever state the player
                    // is left in.
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "audio player error: ${error.message}")
                    }
                })
                p.prepare()
                p.playWhenReady = true
                player = p
                // Starts the self-reposting poll loop, which only release removes.
                handler.post(poller)
                Log.i(TAG, "MvcAudioPlayer started: $uri")
            } catch (t: Throwable) {
                // A failure here leaves player null, so later posted calls no-op.
                Log.e(TAG, "MvcAudioPlayer start failed", t)
            }
        }
    }

    private fun languageName(code: String): String =
        try {
            // Treats the code as a language tag; a blank display name falls back to the raw code.
            Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH).ifBlank { code }
        } catch (e: Exception) {
            code
        }

    /** Labels that occur more than once get a " (n)" suffix. */
    private fun dedupeLabels(labels: List<String>): List<String> {
        // First pass counts each label; the second numbers only repeated labels, in order, so
        // English, English, French becomes English (1), English (2), French.
        val counts = HashMap<String, Int>()
        for (l in labels) counts[l] = (counts[l] ?: 0) + 1
        val seen = HashMap<String, Int>()
        return labels.map { l ->
            if ((counts[l] ?: 0) > 1) {
                val n = (seen[l] ?: 0) + 1
                seen[l] = n
                "$l ($n)"
            } else l
        }
    }

    /** "Language — title", or whichever of the two is available. */
    private fun trackDisplayLabel(lang: String, title: String?): String {
        // Blank and "und" codes give no language name.
        val name = if (lang.isNotBlank() && lang != "und") languageName(lang) else ""
        // A title equal to the language name, ignoring case, is dropped: lang "en" with title
        // "english" gives just "English".
        val t = title?.takeIf { it.isNotBlank() && !it.equals(name, ignoreCase = true) }
        return when {
            name.isNotBlank() && t != null -> "$name \u2014 $t"
            // With no language name, the title is used if there is one, otherwise the display name
            // of the raw code.
            name.isBlank() -> t ?: languageName(lang)
            else -> name
        }
    }

    /** Build the selectable track lists from ExoPlayer's current tracks (call on main). Duplicate
     *  labels get a numeric suffix. */
    private fun rebuildTrackLists(tracks: Tracks) {
        // New lists are built locally and swapped in at the end, so readers of the volatile lists
        // always see a complete list.
        val ag = mutableListOf<Pair<Tracks.Group, Int>>(); val at = mutableListOf<VideoPlayerManager.AudioTrack>()
        val ad = mutableListOf<Boolean>(); var active = 0
        val sg = mutableListOf<Pair<Tracks.Group, Int>>(); val st = mutableListOf<VideoPlayerManager.SubtitleTrack>()
        for (group in tracks.groups) {
            when (group.type) {
                C.TRACK_TYPE_AUDIO -> for (gi in 0 until group.length) {
                    val f = group.getTrackFormat(gi)
                    val lang = f.language ?: "und"
                    at.add(VideoPlayerManager.AudioTrack(trackDisplayLabel(lang, f.label), lang))
                    // Unsupported tracks are still listed so they can be chosen and played through
                    // VLC.
                    ag.add(group to gi); ad.add(group.isTrackSupported(gi))
                    // A track counts as active only when supported and selected; if several are,
                    // the last one wins.
                    if (group.isTrackSupported(gi) && group.isTrackSelected(gi)) active = at.size - 1
                }
                C.TRACK_TYPE_TEXT -> for (gi in 0 until group.length) {
                    val f = group.getTrackFormat(gi); val lang = f.language ?: "und"
                    st.add(VideoPlayerManager.SubtitleTrack(trackDisplayLabel(lang, f.label), lang))
                    sg.add(group to gi)
                }
            }
        }
        audioGroups = ag
        audioDecodable = ad
        // Deduplication keeps positions, so audioTracks, audioGroups and audioDecodable stay
        // index-aligned.
        audioTracks = dedupeLabels(at.map { it.label }).mapIndexed { i, l -> at[i].copy(label = l) }
        activeAudioIndex = active
        subGroups = sg
        subtitleTracks = dedupeLabels(st.map { it.label }).mapIndexed { i, l -> st[i].copy(label = l) }
        // Keep an explicit subtitle choice; only clamp it to the new list.
        if (activeSubtitleIndex >= st.size) activeSubtitleIndex = -1
        // Once, pick the audio track matching the system language; a later manual pick is respected.
        if (!audioAutoSelected && at.size > 1) {
            audioAutoSelected = true
            // Matches by prefix of the track's language, so a system "en" matches "en" and
            // "en-US"; the first match is used.
            val sysLang = Locale.getDefault().language.lowercase()
            val match = at.indexOfFirst { it.language.lowercase().startsWith(sysLang) }
            // selectAudioTrack posts, so the switch runs after this callback returns and can cause
            // another onTracksChanged.
            if (match >= 0 && match != activeAudioIndex) selectAudioTrack(match)
        }
    }

    /**
     * Cleared by setSubtitles(true) and set once an override is applied, so onTracksChanged
     * applies the first supported track at most once per request.
     */
    private var subsApplied = false   // true once we selected a subtitle track
    /**
     * True when any text group has a supported track.
     */
    @Volatile var hasSubs = false

    /** Select an audio track by index (posts; returns whether the task was posted). Out-of-range
     *  indices are ignored. Works whether audio is playing through ExoPlayer or the libVLC fallback. */
    fun selectAudioTrack(index: Int): Boolean {
        return handler.post {
            // Checked inside the task against the list current when it runs, not when the call was
            // made.
            if (index !in audioTracks.indices) return@post
            activeAudioIndex = index
            // Taken from the poller's last value so the new path resumes near the current
            // playhead.
            val pos = positionMs
            if (audioDecodable.getOrElse(index) { false }) {
                // ExoPlayer path: override the chosen renderer track, stop VLC.
                vlcAudio?.release(); vlcAudio = null
                val p = player ?: return@post
                // A position of 0 skips the seek; an exception here is caught, so the track switch
                // still goes ahead.
                if (pos > 0) try { p.seekTo(pos) } catch (e: Exception) {}
                // Restores the audible level that the fallback had set to 0.
                p.volume = if (muted) 0f else volume
                val (group, idx) = audioGroups[index]
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, idx)).build()
            } else {
                // Not ExoPlayer-decodable (DTS) → play through libVLC, silence the ExoPlayer.
                player?.volume = 0f
                val v = vlcAudio
                if (v == null) {
                    // The menu index is passed unchanged to MvcVlcAudio as the track to play, both
                    // for a new fallback and for an existing one.
                    val nv = MvcVlcAudio(context, uri)
                    nv.volume = if (muted) 0f else volume; nv.startAt(pos, index)
                    vlcAudio = nv
                } else { v.selectAudioByOrder(index); v.volume = if (muted) 0f else volume }
            }
        }
    }

    /** Select a subtitle track by index (posts; returns whether the task was posted). An
     *  out-of-range index turns subtitles off. */
    fun selectSubtitleTrack(index: Int): Boolean {
        return handler.post {
            val p = player ?: return@post
            // Any index outside subGroups, such as -1, falls through to turning subtitles off.
            if (index in subGroups.indices) {
                val (group, idx) = subGroups[index]
                // Marked applied so onTracksChanged won't replace this choice with the first
                // supported track.
                subtitlesOn = true; subsApplied = true
                activeSubtitleIndex = index
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, idx)).build()
                return@post
            }
            subtitlesOn = false
            subCue = null
            activeSubtitleIndex = -1
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        }
    }

    /**
     * Kept apart from muted so unmuting restores the last level.
     */
    private var volume: Float = 1f
    @Volatile private var muted = false
    fun getVolume() = volume
    /** Set output volume, applied to whichever path is live (a later VLC fallback starts from it). */
    fun setVolume(v: Float) {
        volume = v
        val vlc = vlcAudio
        // With VLC live, ExoPlayer is left at 0; while muted, the new level is only stored and is
        // applied on unmute.
        if (vlc != null) { if (!muted) vlc.volume = v } else handler.post { if (!muted) player?.volume = v }
    }
    fun getMuted() = muted
    /** Mute/unmute both paths (posted so it orders after any pending selectAudioTrack). */
    fun setMuted(m: Boolean): Boolean {
        return handler.post {
            muted = m
            val v = if (m) 0f else volume
            // When there is no fallback, ExoPlayer's volume is set instead.
            vlcAudio?.let { it.volume = v } ?: run { player?.volume = v }
        }
    }

    /**
     * Runs on the main handler every 40 ms, from start until release.
     */
    private val poller = object : Runnable {
        override fun run() {
            // If VLC is driving (DTS fallback) report its playhead/state instead of ExoPlayer's.
            val v = vlcAudio
            // Only a positive VLC duration replaces durationMs.
            if (v != null) { positionMs = v.positionMs; if (v.durationMs > 0) durationMs = v.durationMs; isReady = v.isReady }
            else player?.let { p ->
                positionMs = p.currentPosition
                if (p.duration > 0) durationMs = p.duration
                // ENDED counts as ready, so the clock stays usable at the end of playback.
                isReady = p.playbackState == Player.STATE_READY || p.playbackState == Player.STATE_ENDED
            }
            // Reposts itself; 40 ms gives about 25 updates a second.
            handler.postDelayed(this, 40)
        }
    }

    companion object { private const val TAG = "AuraMVC" }
}
