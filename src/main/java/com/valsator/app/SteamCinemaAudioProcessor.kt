/*
 * Renders 1–8 channel 16-bit PCM as 16-bit stereo, through either the fallback processor alone or
 * a native engine. Input bytes collect in a 512-frame interleaved block. Each full block goes to
 * processBlock, which feeds the engine and crossfades its output with the fallback's over about 20
 * ms, depending on whether a fresh pose is available. onFlush must run after configure to pick or
 * rebuild the engine. After end of stream, getOutput emits the partial block and then the engine
 * tail in chunks, and isEnded waits for both.
 */
package com.valsator.app

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.AudioProcessor.EMPTY_BUFFER
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp

@OptIn(UnstableApi::class)
class SteamCinemaAudioProcessor : BaseAudioProcessor() {
    /**
     * Reconfigured with the input format on every flush; supplies the dry signal whenever the
     * native path is not fully wet.
     */
    private val fallback = SpatialAudioProcessor()
    private var engine: SteamAudioPrototype? = null
    /**
     * Sample rate the current engine was created for; onFlush rebuilds the engine when it differs.
     */
    private var engineRate = 0
    /**
     * Set when the engine rejects a block; keeps the native path off across flushes until onReset
     * clears it.
     */
    private var failed = false
    /**
     * True while full-wet blocks skip the fallback, so its stale state is flushed before it is fed
     * again.
     */
    private var fallbackDormant = false
    private var ended = false
    private var remainingTail = 0
    /**
     * Marks that the engine was fed since its last reset, so a tail may still be owed; getOutput
     * and isEnded depend on it.
     */
    private var processedNative = false
    /**
     * Interleaved input accumulated from offset 0; EMPTY_BUFFER means there is no native path and
     * input goes straight through the fallback.
     */
    private var raw = EMPTY_BUFFER
    private val lfe = FloatArray(BLOCK)
    private var lfeAlpha = 0f
    private var lfeHistory = 0f
    /**
     * Crossfade position, 0 fully dry to 1 fully wet, ramped per frame toward the block's wet
     * target.
     */
    private var mix = 0f
    /**
     * Native output gain; it falls to its target at once but recovers over about 150 ms.
     */
    private var limiterGain = 1f
    /**
     * -1 matches no real profile, so the first block after a flush always calls configureRoom.
     */
    private var roomProfile = -1
    private var roomWalls = false
    private var roomStrongComparison = false

    @Volatile var configuredChannels = 0
        private set
    @Volatile var inputFrames = 0L
        private set
    @Volatile var outputFrames = 0L
        private set
    @Volatile var nativeBlocks = 0L
        private set
    @Volatile var fallbackBlocks = 0L
        private set

    /**
     * Returning NOT_SET rejects other encodings and channel counts.
     */
    override fun onConfigure(format: AudioFormat): AudioFormat {
        if (format.encoding != C.ENCODING_PCM_16BIT ||
            format.channelCount !in 1..8
        ) return AudioFormat.NOT_SET
        // Any 1–8 channel 16-bit PCM input is rendered to 16-bit stereo.
        return AudioFormat(format.sampleRate, 2, C.ENCODING_PCM_16BIT)
    }

    /**
     * Runs with the newly configured inputAudioFormat and clears all per-stream state before any
     * block is processed.
     */
    override fun onFlush() {
        ended = false; remainingTail = 0; processedNative = false; inputFrames = 0; outputFrames = 0
        nativeBlocks = 0; fallbackBlocks = 0; fallbackDormant = false; lfeHistory = 0f
        mix = 0f; limiterGain = 1f
        fallback.configure(inputAudioFormat); fallback.flush(); configuredChannels = inputAudioFormat.channelCount
        // Native HRTF is only used for 16-bit 5.1/7.1 PCM at 44.1/48 kHz and only
        // until a native block has been rejected; otherwise the fallback is used.
        val nativeEligible =
            inputAudioFormat.encoding == C.ENCODING_PCM_16BIT &&
                inputAudioFormat.channelCount in intArrayOf(6, 8) &&
                inputAudioFormat.sampleRate in intArrayOf(44100, 48000) &&
                !failed
        // Channels minus the LFE: 5 for 5.1, 7 for 7.1.
        val speakers = inputAudioFormat.channelCount - 1
        // The engine is rebuilt when the format is ineligible (which closes it), or when the
        // speaker count or rate changed; otherwise it is reused and only reset.
        if (!nativeEligible || engine?.speakers != speakers || engineRate != inputAudioFormat.sampleRate) {
            // A LinkageError such as a failed native library load leaves engine null, so all audio
            // takes the fallback route.
            engine?.close(); engine = if (nativeEligible) try {
                SteamAudioPrototype.create(inputAudioFormat.sampleRate, BLOCK, speakers)
            } catch (error: LinkageError) {
                Log.w(TAG, "Native init failed; using existing audio", error); null
            } else null
            if (nativeEligible) engineRate = inputAudioFormat.sampleRate
        }
        engine?.reset()
        roomProfile = -1
        if (engine != null) {
            // One block of 16-bit frames, e.g. 6 channels × 512 × 2 = 6144 bytes.
            val rawSize = inputAudioFormat.channelCount * BLOCK * 2
            if (raw.capacity() != rawSize) raw = ByteBuffer.allocateDirect(rawSize).order(ByteOrder.LITTLE_ENDIAN)
            // One-pole low-pass coefficient for 120 Hz; at 48000 Hz, 1 − e^(−0.0157) ≈ 0.0156.
            raw.clear(); lfeAlpha = (1.0 - exp(-2.0 * PI * 120.0 / inputAudioFormat.sampleRate)).toFloat()
            Log.i(TAG, "Decoded PCM ${inputAudioFormat.channelCount}ch/${inputAudioFormat.sampleRate}Hz: HRTF eligible; supported cinema pose required")
        } else raw = EMPTY_BUFFER
    }

    override fun queueInput(input: ByteBuffer) {
        // Input is left unconsumed while earlier output is pending, so the caller offers it again
        // later.
        if (!input.hasRemaining() || hasPendingOutput()) return
        // Without a native engine all input goes straight through the fallback processor.
        if (engine == null && raw === EMPTY_BUFFER) {
            fallback.queueInput(input)
            fallback.output.let {
                // Copies into this processor's own output buffer, because the fallback's buffer
                // belongs to the fallback.
                if (it.hasRemaining()) replaceOutputBuffer(it.remaining()).apply { put(it); flip() }
            }
            return
        }
        // Each call processes at most one block and returns, leaving any remaining input for the
        // next call.
        while (input.hasRemaining()) {
            val copied = minOf(input.remaining(), raw.remaining())
            // Narrowing the limit lets put copy only what fits, so raw never overflows.
            val oldLimit = input.limit(); input.limit(input.position() + copied)
            raw.put(input); input.limit(oldLimit)
            if (raw.hasRemaining()) return
            processBlock(BLOCK, final = false); raw.clear(); return
        }
    }

    /**
     * Expects raw to hold validFrames interleaved frames from offset 0 and writes exactly one
     * output buffer.
     */
    private fun processBlock(validFrames: Int, final: Boolean) {
        val channels = inputAudioFormat.channelCount; val engine = this.engine
        inputFrames += validFrames
        var freshSpatialUpdate = false
        val nativeReady = engine?.let {
            // copyTo reports whether the pose is fresh; spatial rendering needs both that and
            // SpatialAudioState.enabled.
            val modelFresh = DevCinemaPose.copyTo(it)
            freshSpatialUpdate = SpatialAudioState.enabled && modelFresh
            // Walls and strong comparison are forced off whenever the profile is 0.
            val profile = if (DevRoomAcoustics.enabled && freshSpatialUpdate) DevCinemaPose.reverbProfile() else 0
            val walls = profile != 0 && DevRoomAcoustics.walls
            val strong = profile != 0 && DevRoomAcoustics.strongComparison
            if (profile != roomProfile || walls != roomWalls || strong != roomStrongComparison) {
                val ready = it.configureRoom(profile, walls, strong)
                roomProfile = profile; roomWalls = walls; roomStrongComparison = strong
                Log.i(TAG, "Room acoustics preview profile=${if (ready) profile else 0} requested=$profile walls=$walls strong=$strong geometry=${DevCinemaPose.wallGeometryReady()} ready=$ready")
            }
            // With a stale pose and a fully dry mix, the engine is skipped and, if it had been
            // used, reset once so old state can't leak into later audio.
            if (!freshSpatialUpdate && mix <= 0f) { if (processedNative) { it.reset(); processedNative = false; lfeHistory = 0f }; false } else {
                // Writes planar float input: full-range channel k sits at k×BLOCK+frame, so
                // channel 4 of 5.1 becomes k=3. Frames past validFrames are zero-padded.
                for (frame in 0 until BLOCK) {
                    var fullRangeChannel = 0
                    for (c in 0 until channels) {
                        val sample = if (frame < validFrames) raw.getShort((frame * channels + c) * 2) / 32768f else 0f
                        // Channel 3 is the LFE: low-pass it at 120 Hz and keep it
                        // out of the HRTF input; it is added back to both outputs.
                        if (c == 3) {
                            // The filtered LFE is halved here and later added to both output
                            // channels.
                            lfeHistory += lfeAlpha * (sample - lfeHistory); lfe[frame] = lfeHistory * 0.5f
                        } else { it.input.putFloat((fullRangeChannel * BLOCK + frame) * 4, sample); fullRangeChannel++ }
                    }
                }
                // A rejected block closes the engine for good until onReset and snaps mix to 0, so
                // the block is output dry.
                it.process().also { ok ->
                    if (ok) {
                        if (nativeBlocks == 0L) Log.i(TAG, "HRTF processing active: ${channels}ch/${inputAudioFormat.sampleRate}Hz with live cinema pose")
                        nativeBlocks++; processedNative = true
                    }
                    else { Log.w(TAG, "Native block rejected; retaining original PCM via fallback"); failed = true; it.close(); this.engine = null; mix = 0f; processedNative = false }
                }
            }
        } ?: false
        // Limits raw to the valid bytes so the fallback receives only real input.
        raw.position(0); raw.limit(channels * validFrames * 2)
        // The native path can be ready while the pose is stale; then wet is 0 and mix fades down.
        val wet = if (nativeReady && freshSpatialUpdate) 1f else 0f
        // Crossfade between the fallback output and the native output; the
        // fallback is only bypassed once the native path is fully wet.
        val fullWet = nativeReady && wet == 1f && mix == 1f
        val fallbackOut = if (fullWet) {
            fallbackDormant = true; EMPTY_BUFFER
        } else {
            // Flushing clears the fallback's stale state after dormant blocks.
            if (fallbackDormant) { fallback.flush(); fallbackDormant = false }
            fallback.queueInput(raw); fallbackBlocks++
            fallback.output.order(ByteOrder.LITTLE_ENDIAN)
        }
        // The engine tail is requested only on the final block; what fits is emitted here.
        val tail = if (nativeReady && final) engine!!.tailSamples() else 0
        val out = if (final) minOf(BLOCK, validFrames + tail) else validFrames
        // Tail frames that don't fit into this block are emitted after end of stream.
        if (final) remainingTail = maxOf(0, validFrames + tail - BLOCK)
        val buffer = replaceOutputBuffer(out * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Maximum mix change per frame for a 20 ms fade; 1/960 at 48 kHz.
        val drop = 1f / (inputAudioFormat.sampleRate * 0.020f)
        var peak = 0f; if (nativeReady) for (frame in 0 until out) for (c in 0 until 2)
            peak = maxOf(peak, abs((engine!!.output.getFloat((frame * 2 + c) * 4) + lfe[frame]) * NATIVE_GAIN))
        // Keeps the wet peak at or below 0.95; a peak of 1.9 gives target 0.5.
        val target = if (peak > 0.95f) 0.95f / peak else 1f
        val attack = 1f / (inputAudioFormat.sampleRate * 0.150f)
        // At 48 kHz the attack is 1/7200, so a 512-frame block can raise the gain by about 0.071.
        limiterGain = minOf(target, limiterGain + out * attack)
        for (frame in 0 until out) { mix += (wet - mix).coerceIn(-drop, drop); for (c in 0 until 2) {
            // Dry samples are read in order from the fallback; they are zero for tail frames and
            // when the fallback was skipped.
            val dry = if (!fullWet && frame < validFrames) fallbackOut.getShort() / 32768f else 0f
            // Without native output the wet sample equals dry, so the blend reduces to the
            // fallback.
            val wetSample = if (nativeReady) (engine!!.output.getFloat((frame * 2 + c) * 4) + lfe[frame]) * NATIVE_GAIN * limiterGain else dry
            buffer.putShort((if (fullWet) wetSample else dry + mix * (wetSample - dry)).times(32768f).toInt().coerceIn(-32768, 32767).toShort())
        } }
        // A final block hands any further tail to remainingTail, so processedNative is cleared.
        outputFrames += out; buffer.flip(); if (final) processedNative = false
    }

    override fun onQueueEndOfStream() { ended = true }
    override fun getOutput(): ByteBuffer {
        // End-of-stream work starts only after earlier output is consumed, and each call produces
        // at most one buffer.
        if (ended && !hasPendingOutput()) {
            if (raw !== EMPTY_BUFFER && raw.position() > 0) {
                val frameSize = inputAudioFormat.channelCount * 2; val frames = raw.position() / frameSize
                // A trailing partial frame is dropped; only whole frames are processed.
                if (raw.position() % frameSize != 0) Log.w(TAG, "Incomplete final PCM frame ignored")
                if (frames > 0) processBlock(frames, final = true); raw.clear()
            } else if (remainingTail > 0) {
                val count = minOf(BLOCK, remainingTail)
                val buffer = replaceOutputBuffer(count * 4).order(ByteOrder.LITTLE_ENDIAN)
                // Drain the remaining native tail; silence if the engine has nothing left.
                val wetTail = engine?.drain() == true
                for (frame in 0 until count) for (c in 0 until 2)
                    buffer.putShort(((if (wetTail) engine!!.output.getFloat((frame * 2 + c) * 4) * NATIVE_GAIN * limiterGain * mix else 0f) * 32768f).toInt().coerceIn(-32768, 32767).toShort())
                buffer.flip(); remainingTail -= count; outputFrames += count
            } else if (processedNative) engine?.let {
                remainingTail = if (mix > 0f) it.tailSamples() else 0
                processedNative = false
                // Recursing emits the first tail chunk in this same call.
                if (remainingTail > 0) return getOutput()
            }
        }; return super.getOutput()
    }
    /**
     * Ended only when no partial block, no tail and no unqueried native state remain.
     */
    override fun isEnded() =
        super.isEnded() && (raw === EMPTY_BUFFER || raw.position() == 0) &&
            remainingTail == 0 && !processedNative
    /**
     * Clearing failed lets the next flush try the native engine again.
     */
    override fun onReset() { engine?.close(); engine = null; raw = EMPTY_BUFFER; fallback.reset(); failed = false }

    companion object {
        private const val TAG = "AuraSteamAudio"; private const val BLOCK = 512
        /**
         * Equal to 1/√2, about −3 dB.
         */
        private const val NATIVE_GAIN = 0.70710677f
    }
}
