/*
 * Bridges libVLC PCM into a stereo AudioTrack. playPcm reads interleaved little-endian 16-bit
 * frames, reorders their channels with channelOrder and feeds 512-frame chunks to
 * SteamCinemaAudioProcessor. output() then writes the processor's result as 2-channel 16-bit
 * frames of 4 bytes each. Timing follows nextPts, the microsecond PTS of the next frame, which is
 * checked against nativeClock and AudioTrack timestamps to drop late audio or pad early audio with
 * silence. State is guarded by lock, while generation, paused and closing change without it, so a
 * call sleeping under the lock gives up and releases it.
 */
package com.valsator.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import org.videolan.libvlc.MediaPlayer

/**
 * Developer-only VLC experiment. Takes libVLC's PCM callback, runs it through
 * the cinema audio processor and plays the result on an AudioTrack.
 */
class DevVlcCinemaAudio private constructor(
    private val track: AudioTrack,
) : VlcCinemaAudioSession {
    /**
     * Monitor shared by configure, playPcm, control and close; every field below that is not
     * volatile is touched only while holding it.
     */
    private val lock = Object()
    /**
     * Cancellation counter: work captures its value on entry and stops once control events 1, 3 or
     * 5 or beforeStop bump it.
     */
    private val generation = AtomicLong()
    private val processor = SteamCinemaAudioProcessor()
    private val timestamp = AudioTimestamp()
    /**
     * One reordered input chunk: 512 frames × 8 channels × 2 bytes fills exactly 8192 bytes, the
     * largest layout channelOrder accepts.
     */
    private val scratch = ByteBuffer.allocateDirect(8192).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Direct buffers start zeroed and this one is never written, so any prefix up to 512 stereo
     * frames is silence; only its limit changes.
     */
    private val silence = ByteBuffer.allocateDirect(2048).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Native bridge handle from nativeAttach; 0 means nothing to dispose.
     */
    private var handle = 0L
    private var channels = 2
    /**
     * Output channel i reads source channel order[i].
     */
    private var order = intArrayOf(0, 1)
    /**
     * 0 means unset; the next playPcm seeds it from the incoming pts.
     */
    private var nextPts = 0L
    /**
     * Part of frames × 1,000,000 not yet divisible by RATE, carried forward so rounding never
     * accumulates drift.
     */
    private var ptsRemainder = 0L
    /**
     * Stereo frames queued into the track since the last reset, silence included; compared against
     * framePosition and playbackHeadPosition.
     */
    private var written = 0L
    @Volatile
    var writtenFrames = 0L
        private set
    @Volatile
    var callbackFrames = 0L
        private set
    @Volatile
    private var closing = false
    @Volatile
    private var paused = false
    @Volatile
    var resets = 0L
        private set
    @Volatile
    var failures = 0
        private set
    @Volatile
    var maxTimingErrorUs = 0L
        private set
    @Volatile
    var decodedChannels = 0
        private set
    val nativeBlocks: Long
        get() = processor.nativeBlocks

    /**
     * Returns false when closing, or when setup throws, for instance for a channel count
     * channelOrder rejects.
     */
    fun configure(count: Int): Boolean = synchronized(lock) {
        if (closing) return@synchronized false
        try {
            resetOutput()
            channels = count
            decodedChannels = count
            order = channelOrder(channels)
            processor.configure(AudioProcessor.AudioFormat(RATE, channels, 2))
            // A media3 processor applies a new configuration only after flush, so it must follow
            // configure.
            processor.flush()
            Log.i(TAG, "VLC PCM configured: ${channels}ch/$RATE Hz; WG4 remapped; original VLC media clock retained")
            true
        } catch (exception: Exception) {
            failures++
            Log.e(TAG, "VLC output setup failed", exception)
            false
        }
    }

    /**
     * The token is read before waiting for the lock, so a control event or beforeStop during that
     * wait makes the call return at once.
     */
    fun playPcm(input: ByteBuffer, pts: Long) {
        val token = generation.get()
        synchronized(lock) {
            if (cancelled(token)) return
            try {
                input.order(ByteOrder.LITTLE_ENDIAN)
                // Example: 3072 bytes of 6-channel PCM give 3072 / 12 = 256 frames.
                val frames = input.remaining() / (channels * 2)
                callbackFrames += frames
                if (nextPts == 0L) nextPts = pts
                // A large PTS jump is a discontinuity: restart output from the new position.
                if (abs(pts - nextPts) > MAX_TIMING_ERROR_US) {
                    resetOutput()
                    nextPts = pts
                }
                while (input.hasRemaining()) {
                    if (cancelled(token)) return
                    scratch.clear()
                    // Up to 512 frames per pass; at 8 channels this exactly fills scratch.
                    val take = minOf(512, input.remaining() / (channels * 2))
                    val begin = input.position()
                    // Absolute reads leave the input position alone; for 6 channels, output
                    // channel 2 takes source channel 4.
                    repeat(take) { frame ->
                        for (channel in 0 until channels) {
                            scratch.putShort(input.getShort(begin + (frame * channels + order[channel]) * 2))
                        }
                    }
                    // Moves past the consumed frames only after the whole chunk is copied.
                    input.position(begin + take * channels * 2)
                    scratch.flip()
                    // queueInput may accept only part of scratch, so output is drained after each
                    // call to let the processor take more.
                    while (scratch.hasRemaining()) {
                        if (cancelled(token)) return
                        processor.queueInput(scratch)
                        output(processor.output, token)
                    }
                }
            } catch (exception: Exception) {
                failures++
                Log.e(TAG, "VLC PCM output failed", exception)
            }
        }
    }

    /**
     * Writes one processed buffer, first starting the track, then dropping or padding so that
     * nextPts lines up with the playback position.
     */
    private fun output(bytes: ByteBuffer, token: Long) {
        if (!bytes.hasRemaining() || cancelled(token)) return
        if (!started) {
            // Holds back play() until nextPts is at most 24 ms ahead of the native clock; with
            // nextPts 100,000 and a clock of 50,000 it sleeps until the clock reaches 76,000,
            // still holding the lock.
            while (nextPts - nativeClock() > BOOTSTRAP_LEAD_US && !cancelled(token)) {
                SystemClock.sleep(2)
            }
            if (cancelled(token)) return
            started = true
            startNanos = System.nanoTime()
            timingLogs = 0
            Log.i(TAG, "Output start: deadline ahead=${nextPts - nativeClock()} us; buffer=${track.bufferSizeInFrames} frames")
            track.play()
        }
        // Uses a timestamp only if it was taken after this start and does not claim more frames
        // than were queued.
        if (track.getTimestamp(timestamp) && timestamp.nanoTime >= startNanos && timestamp.framePosition <= written) {
            val now = System.nanoTime()
            // Native clock moved back by the timestamp's age, giving its value when framePosition
            // was reported.
            val wall = nativeClock() + (timestamp.nanoTime - now) / 1000
            // When the next queued frame will sound: with written 4800 and framePosition 2400,
            // 2400 frames play first, which is 50,000 µs after wall.
            val playPts = wall + (written - timestamp.framePosition) * 1_000_000 / RATE
            // Positive means the next PTS is ahead of playback (early); negative means late.
            val gap = nextPts - playPts
            if (timingLogs++ < 6) Log.i(TAG, "Timing gap=$gap us; queued=$written played=${timestamp.framePosition}; timestampAge=${(now - timestamp.nanoTime) / 1000} us")
            if (gap < -5_000) {
                // Behind schedule: drop late PCM while keeping PTS advancing.
                val frames = minOf(bytes.remaining() / 4, ((-gap - 2_000) * RATE / 1_000_000).toInt())
                bytes.position(bytes.position() + frames * 4)
                advancePts(frames)
                fadeFrames = FADE_FRAMES
            }
            // The first 300 ms after start are excluded from maxTimingErrorUs.
            if (System.nanoTime() - startNanos > STARTUP_SETTLE_NANOS) {
                maxTimingErrorUs = maxOf(maxTimingErrorUs, abs(gap))
            }
            // Early by 2 ms up to 250 ms: pad with silence worth the gap, for example 10,000 µs
            // gives 480 frames, written in chunks of up to 512; padding counts in written but does
            // not advance PTS.
            if (gap in 2_000..MAX_TIMING_ERROR_US) {
                var remaining = (gap * RATE / 1_000_000).toInt()
                while (remaining > 0 && !cancelled(token)) {
                    silence.clear()
                    silence.limit(minOf(remaining, 512) * 4)
                    val queued = write(silence, token)
                    remaining -= queued / 4
                    if (queued == 0) break
                }
            }
        }
        // A drained WG4 buffer can begin mid-wave. Five milliseconds hides
        // that discontinuity while preserving PTS for every real sample.
        val rampBegin = bytes.position()
        // fadeFrames persists across calls, so the ramp can span several buffers; it starts at
        // volume 0 and rises by 1/240 per frame, scaling only the two output channels.
        for (frame in 0 until minOf(bytes.remaining() / 4, fadeFrames)) {
            val volume = 1f - fadeFrames.toFloat() / FADE_FRAMES
            for (channel in 0 until 2) {
                val offset = rampBegin + frame * 4 + channel * 2
                bytes.putShort(offset, (bytes.getShort(offset) * volume).toInt().toShort())
            }
            fadeFrames--
        }
        // PTS advances by the frames actually queued, which can fall short if cancellation stops
        // the write.
        val queued = write(bytes, token)
        writtenFrames += queued / 4
        advancePts(queued / 4)
    }

    /**
     * Example: 100 frames give 100,000,000 / 48,000 = 2083 µs, with 16,000 carried into
     * ptsRemainder.
     */
    private fun advancePts(frames: Int) {
        val total = ptsRemainder + frames * 1_000_000L
        nextPts += total / RATE
        ptsRemainder = total % RATE
    }

    private var started = false
    private var timingLogs = 0
    private var fadeFrames = FADE_FRAMES
    private var startNanos = 0L

    /**
     * Non-blocking writes with 2 ms sleeps while the track is full keep cancellation checked; a
     * negative result fails check, and the caller's catch counts it. Returns bytes queued.
     */
    private fun write(bytes: ByteBuffer, token: Long): Int {
        var total = 0
        while (bytes.hasRemaining() && !cancelled(token)) {
            val queued = track.write(bytes, bytes.remaining(), AudioTrack.WRITE_NON_BLOCKING)
            check(queued >= 0) { "AudioTrack write=$queued" }
            if (queued == 0) {
                SystemClock.sleep(2)
                continue
            }
            total += queued
            written += queued / 4
        }
        return total
    }

    /**
     * Events 1, 3 and 5 bump generation before taking the lock, so a callback blocked under it
     * gives up; event 2 clears paused, also before locking.
     */
    fun control(event: Int) {
        if (event in intArrayOf(1, 3, 5)) {
            generation.incrementAndGet()
        }
        if (event == 1) paused = true
        if (event == 2) paused = false
        synchronized(lock) {
            if (closing) return
            try {
                when (event) {
                    1, 2, 3, 5 -> resetOutput()
                    4 -> {
                        // Drain the processor, then wait up to two seconds for playback to catch up.
                        val token = generation.get()
                        processor.queueEndOfStream()
                        // Feeds processor output until the processor reports it has ended.
                        while (!processor.isEnded && !cancelled(token)) output(processor.output, token)
                        val deadline = SystemClock.elapsedRealtime() + 2_000
                        // playbackHeadPosition is an unsigned 32-bit count in an Int, masked
                        // before being compared with written; waits at most 2 s.
                        while (started && !cancelled(token) && SystemClock.elapsedRealtime() < deadline &&
                            (track.playbackHeadPosition.toLong() and 0xffff_ffffL) < written
                        ) SystemClock.sleep(2)
                    }
                }
            } catch (exception: Exception) {
                failures++
                Log.e(TAG, "VLC control=$event failed", exception)
            }
        }
    }

    /**
     * Clears track, processor and timing state, so the next PCM reseeds nextPts and the next
     * output waits for the bootstrap lead and calls play() again.
     */
    private fun resetOutput() {
        track.pause()
        track.flush()
        processor.flush()
        started = false
        nextPts = 0
        ptsRemainder = 0
        written = 0
        fadeFrames = FADE_FRAMES
        resets++
    }

    private fun cancelled(token: Long) = closing || paused || generation.get() != token

    /**
     * Takes no lock, so it can stop a callback that currently holds it.
     */
    override fun beforeStop() {
        closing = true
        generation.incrementAndGet()
    }

    /**
     * Cancels first so any callback soon releases the lock, then releases the track under the
     * lock, so no write is still using it.
     */
    override fun close() {
        beforeStop()
        if (handle != 0L) {
            nativeDispose(handle)
            handle = 0
        }
        synchronized(lock) {
            processor.reset()
            track.release()
        }
    }

    companion object {
        private const val TAG = "AuraSteamVlc"
        private const val RATE = 48_000
        private const val BOOTSTRAP_LEAD_US = 24_000L
        private const val FADE_FRAMES = 240
        private const val MAX_TIMING_ERROR_US = 250_000L
        private const val STARTUP_SETTLE_NANOS = 300_000_000L

        /**
         * Source channel index for each output channel of a 1, 2, 6 or 8 channel
         * layout; any other layout must be downmixed by VLC.
         */
        fun channelOrder(channels: Int) = when (channels) {
            // Example: for 6 channels, output channels 2 and 3 read source channels 4 and 5.
            1 -> intArrayOf(0)
            2 -> intArrayOf(0, 1)
            6 -> intArrayOf(0, 1, 4, 5, 2, 3)
            8 -> intArrayOf(0, 1, 6, 7, 4, 5, 2, 3)
            else -> error("VLC must downmix unsupported channel count $channels")
        }

        /**
         * When set, attach creates the track at volume 0.
         */
        @Volatile
        internal var muteForChecks = false

        @Volatile
        var lastSession: DevVlcCinemaAudio? = null

        const val VLC_ENABLED = "vlc_enabled"

        @JvmStatic
        fun attach(context: Context, player: MediaPlayer): VlcCinemaAudioSession? {
            context.getSharedPreferences(DevCinemaAudioFactory.PREFS, Context.MODE_PRIVATE)
            return attachForTest(player, muteForChecks)
        }

        /**
         * Loads the native library, builds the track and attaches to the player's native instance;
         * any failure closes what was built and returns null.
         */
        fun attachForTest(player: MediaPlayer, silent: Boolean = false): DevVlcCinemaAudio? {
            var session: DevVlcCinemaAudio? = null
            return try {
                System.loadLibrary("valsator_steam_audio")
                // Stereo 16-bit output at the same 48 kHz rate the PCM is configured with.
                val bytes = maxOf(8_192, AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT))
                val audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(bytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build()
                // Throws into the catch below, which returns null so VLC's own output is kept; no
                // session holds the track yet, so it is released here.
                if (audioTrack.state != AudioTrack.STATE_INITIALIZED) audioTrack.release()
                check(audioTrack.state == AudioTrack.STATE_INITIALIZED)
                if (silent) audioTrack.setVolume(0f)
                session = DevVlcCinemaAudio(audioTrack)
                // A handle of 0 means the native attach failed.
                session.handle = session.nativeAttach(player.instance)
                if (session.handle == 0L) {
                    session.close()
                    null
                } else {
                    CinemaAudioExperiment.poseListener = DevCinemaPose
                    lastSession = session
                    Log.i(TAG, "Dev VLC PCM bridge attached (5.1/7.1 + stereo fallback)")
                    session
                }
            } catch (throwable: Throwable) {
                // Non-null only if the failure came after construction.
                session?.close()
                Log.w(TAG, "Bridge preflight failed; original VLC output retained", throwable)
                null
            }
        }
    }

    private external fun nativeAttach(instance: Long): Long
    private external fun nativeClock(): Long
    private external fun nativeDispose(handle: Long)
}
