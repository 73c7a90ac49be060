/*
 * Spatializes one stereo frame per step: the mid signal passes through a 96-sample delay ring.
 * Each output reads the ring at an interaural delay set by the smoothed sine, with opposite level
 * changes. Side is then added, scaled by the front value, and toward the rear the mid is
 * low-passed. Call prepare with the sample rate before step; reset clears the history. Results are
 * left in outL and outR.
 */
package com.valsator.app

import java.util.Arrays
import kotlin.math.PI
import kotlin.math.exp

class StereoSpatializer {
    private val ring = FloatArray(96)
    private var dPos = 0
    private var curSin = 0f; private var curFront = 1f; private var maxItd = 1f
    private var smooth = 1f / 100f; private var lpAlpha = 0.4f; private var lpPrev = 0f
    var outL = 0f; private set; var outR = 0f; private set
    fun reset() { Arrays.fill(ring, 0f); dPos = 0; curSin = 0f; curFront = 1f; lpPrev = 0f }
    fun prepare(sampleRate: Int) {
        // 0.55 ms in samples: 26.4 at 48 kHz, capped at 94.
        maxItd = (0.00055f * sampleRate).coerceIn(1f, ring.size - 2f)
        smooth = (1f - exp(-1f / (0.015f * sampleRate))).coerceIn(0.0002f, 0.05f); lpAlpha = (1f - exp((-2.0 * PI * REAR_LP_HZ / sampleRate).toFloat()))
            .coerceIn(0.02f, 0.99f)
    }
    private fun readRing(d: Float): Float {
        // The double modulo wraps negative indices; dPos 3 with d 10 gives index 89.
        val pos = (dPos - d.toInt()); return ring[((pos % ring.size) + ring.size) % ring.size]
    }
    fun step(l: Float, r: Float, tSin: Float, tFront: Float) {
        curSin += (tSin - curSin) * smooth; curFront += (tFront - curFront) * smooth
        val c = (l + r) * 0.5f; val s = (l - r) * 0.5f
        lpPrev += lpAlpha * (c - lpPrev); val rear = (-curFront).coerceIn(0f, 1f)
        val sendMono = c + (lpPrev - c) * rear; ring[dPos] = sendMono
        val d = curSin * maxItd
        // A positive curSin delays and attenuates the left output; a negative one does so to the
        // right.
        val ipsi = readRing(if (d > 0f) d else 0f); val cont = readRing(if (d < 0f) -d else 0f)
        dPos = (dPos + 1) % ring.size
        val itdGainL = 1f - curSin * 0.6f; val itdGainR = 1f + curSin * 0.6f
        val front = 0.72f + 0.28f * ((curFront + 1f) * 0.5f)
        outL = (ipsi * itdGainL + s * ((curFront + 1f) * 0.5f)) * front
        outR = (cont * itdGainR - s * ((curFront + 1f) * 0.5f)) * front
    }
    companion object {
        private const val REAR_LP_HZ = 3800f
        /**
         * Clamps to the 16-bit range before truncating.
         */
        fun clip(v: Float): Short = (if (v > 32767f) 32767f else if (v < -32768f) -32768f else v).toInt().toShort()
    }
}
