package com.valsator.app

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CinemaSoundTest {
    @After fun restore() { Prefs.spatialAudio = true; SpatialAudioState.azimuthRad = 0.0 }

    private fun processor(channels: Int): AudioProcessor =
        CinemaAudioProcessorFactory.create(RuntimeEnvironment.getApplication()).apply {
            configure(AudioProcessor.AudioFormat(48000, channels, C.ENCODING_PCM_16BIT)); flush()
        }

    /** Runs [frames] frames of a 1 kHz tone on the given channels through [p]; returns the output. */
    private fun run(p: AudioProcessor, channels: Int, frames: Int, on: IntArray): ShortArray {
        val input = ByteBuffer.allocateDirect(frames * channels * 2).order(ByteOrder.nativeOrder())
        for (f in 0 until frames) for (c in 0 until channels)
            input.putShort(if (c in on) (8000 * sin(2 * PI * 1000 * f / 48000)).toInt().toShort() else 0)
        input.flip()
        val out = ArrayList<Short>()
        while (input.hasRemaining()) {
            p.queueInput(input)
            val o = p.output.order(ByteOrder.nativeOrder())
            while (o.hasRemaining()) out += o.getShort()
        }
        return out.toShortArray()
    }

    private fun energy(s: ShortArray, channel: Int) = s.filterIndexed { i, _ -> i % 2 == channel }.sumOf { it.toDouble() * it }

    @Test
    fun fivePointOneComesOutAsStereoWithAsManyFrames() {
        val p = processor(6)
        assertEquals(2, p.configure(AudioProcessor.AudioFormat(48000, 6, C.ENCODING_PCM_16BIT)).channelCount)
        p.flush()
        val out = run(p, 6, 2048, intArrayOf(0, 2))
        assertEquals(2048 * 2, out.size)
        assertTrue(energy(out, 0) > 0)
    }

    @Test
    fun spatializerMovesACentredSoundRightOnlyWhenEnabled() {
        SpatialAudioState.azimuthRad = PI / 2
        val moved = run(processor(2), 2, 9600, intArrayOf(0, 1))
        assertTrue(energy(moved, 1) > 1.5 * energy(moved, 0))

        Prefs.spatialAudio = false
        val plain = run(processor(2), 2, 9600, intArrayOf(0, 1))
        assertEquals(energy(plain, 0), energy(plain, 1), 1e-6)
    }

    @Test
    fun rendererHandsTheScreenPoseToTheCinemaProcessor() {
        val app = startApp()
        CinemaAudioProcessorFactory.create(app)
        app.screenController.setScale(2f)
        app.surfaceCreated()
        app.runFrames(100)
        val engine = SteamAudioPrototype(7, 512)
        assertTrue(DevCinemaPose.copyTo(engine))
        // Front left and right anchors stand 0.3 m beyond the 5 m wide screen's edges.
        val span = engine.directions.getFloat(3 * 4) - engine.directions.getFloat(0)
        assertEquals(5.6f, span, 0.1f)
        assertTrue(abs(SpatialAudioState.azimuthRad) < 0.2)
    }
}
