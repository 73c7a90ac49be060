package com.valsator.app

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin

/**
 * Fallback cinema sound: 16-bit PCM of 1 to 8 channels is downmixed to 16-bit stereo, one output
 * frame per input frame, and while [SpatialAudioState.enabled] placed at
 * [SpatialAudioState.azimuthRad] by a [StereoSpatializer].
 */
@OptIn(UnstableApi::class)
class SpatialAudioProcessor : BaseAudioProcessor() {
    private val spatializer = StereoSpatializer()
    /** Gain of each input channel on the left and on the right output. */
    private var gainL = FloatArray(0)
    private var gainR = FloatArray(0)

    override fun onConfigure(format: AudioFormat): AudioFormat {
        if (format.encoding != C.ENCODING_PCM_16BIT || format.channelCount !in 1..8) return AudioFormat.NOT_SET
        val n = format.channelCount
        gainL = FloatArray(n); gainR = FloatArray(n)
        // Android's channel order: FL, FR, then FC and LFE for 3, 5 and more channels (quad has
        // BL, BR there); the remaining surround channels come in left/right pairs.
        if (n == 1) { gainL[0] = 1f; gainR[0] = 1f } else { gainL[0] = 1f; gainR[1] = 1f }
        var next = 2
        if (n == 3 || n >= 5) { gainL[2] = CENTRE; gainR[2] = CENTRE; next = 3 }
        if (n >= 6) { gainL[3] = LFE; gainR[3] = LFE; next = 4 }
        if (n == 7) { gainL[4] = CENTRE; gainR[4] = CENTRE; next = 5 }
        for (c in next until n) if ((c - next) % 2 == 0) gainL[c] = CENTRE else gainR[c] = CENTRE
        return AudioFormat(format.sampleRate, 2, C.ENCODING_PCM_16BIT)
    }

    override fun onFlush() {
        spatializer.reset()
        spatializer.prepare(inputAudioFormat.sampleRate)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val n = inputAudioFormat.channelCount
        val frames = inputBuffer.remaining() / (n * 2)
        val out = replaceOutputBuffer(frames * 4).order(ByteOrder.nativeOrder())
        val input = inputBuffer.order(ByteOrder.nativeOrder())
        val spatial = SpatialAudioState.enabled
        val az = SpatialAudioState.azimuthRad
        val sAz = sin(az).toFloat(); val cAz = cos(az).toFloat()
        repeat(frames) {
            var l = 0f; var r = 0f
            for (c in 0 until n) {
                val s = input.getShort().toFloat()
                l += s * gainL[c]; r += s * gainR[c]
            }
            if (spatial) {
                spatializer.step(l, r, sAz, cAz)
                l = spatializer.outL; r = spatializer.outR
            }
            out.putShort(StereoSpatializer.clip(l)); out.putShort(StereoSpatializer.clip(r))
        }
        // A trailing partial frame is dropped with the rest of the buffer.
        inputBuffer.position(inputBuffer.limit())
        out.flip()
    }

    private companion object {
        const val CENTRE = 0.70710677f
        const val LFE = 0.5f
    }
}
