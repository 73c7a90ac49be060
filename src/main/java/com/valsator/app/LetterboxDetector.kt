/*
 * Detects symmetric black bars at the top and bottom of frames and publishes the vertical range of
 * the content as fractions of frame height. Each analyze call proposes a candidate range, and a
 * candidate is copied into the volatile fields only after it repeats across consecutive frames.
 * reset restores the full-frame range.
 */
package com.valsator.app

import android.graphics.Bitmap
import android.util.Log

import kotlin.math.max

private const val TAG = "ValsaTor"

class LetterboxDetector {

    @Volatile var contentVTop = 0f;  private set
    @Volatile var contentVBot = 1f;  private set

    private var pendingTop  = 0f
    private var pendingBot  = 1f
    private var stableCount = 0

    private val brightThreshold = 24
    private val symmetryTol     = 0.04f
    private val commitFrames    = 8
    private val minBar          = 0.03f

    fun analyze(bmp: Bitmap) {
        val W = bmp.width; val H = bmp.height
        if (W < 8 || H < 8) return

        // Samples five columns per row instead of every pixel; a row counts as content if any
        // sample's brightest RGB channel exceeds brightThreshold.
        val xs = intArrayOf(W / 6, W / 3, W / 2, W * 2 / 3, W * 5 / 6)

        fun rowIsContent(y: Int): Boolean {
            for (x in xs) {
                val px = bmp.getPixel(x, y)
                if (max((px shr 16) and 0xff, max((px shr 8) and 0xff, px and 0xff)) > brightThreshold)
                    return true
                }
            return false
        }

        var top = -1
        for (y in 0 until H) { if (rowIsContent(y)) { top = y; break } }
        // An all-dark frame returns early and leaves the pending and committed state untouched.
        if (top < 0) return

        var bot = H - 1
        for (y in H - 1 downTo 0) { if (rowIsContent(y)) { bot = y; break } }

        val topFrac = top.toFloat() / H
        // bot is the last content row, so adding one gives an exclusive edge; for example, with
        // H=1000 and content in rows 120..879, the fractions are 0.12 and 0.88.
        val botFrac = (bot + 1).toFloat() / H
        val topBar  = topFrac
        val botBar  = 1f - botFrac

        // Both bars must be over 3% and within 4% of each other; otherwise the candidate falls
        // back to the full range 0..1.
        val looksLB = topBar > minBar && botBar > minBar &&
                      Math.abs(topBar - botBar) < symmetryTol

        val candTop = if (looksLB) topFrac else 0f
        val candBot = if (looksLB) botFrac else 1f

        if (Math.abs(candTop - pendingTop) < 0.01f &&
            Math.abs(candBot - pendingBot) < 0.01f) {
            stableCount++
            } else {
                pendingTop = candTop; pendingBot = candBot; stableCount = 0
            }

            // The candidate is set with stableCount 0 and then must match on eight more calls, so
            // it is committed on the ninth consecutive matching frame.
            if (stableCount >= commitFrames) {
                val dTop = Math.abs(candTop - contentVTop) > 0.01f
                val dBot = Math.abs(candBot - contentVBot) > 0.01f
                if (dTop || dBot) {
                    contentVTop = candTop
                    contentVBot = candBot
                    Log.i(TAG, "Letterbox: content V range = " +
                        "[%.3f, %.3f] (bars top=%.1f%% bot=%.1f%%)".format(
                            candTop, candBot, topBar * 100f, botBar * 100f))
                }
            }
    }

    fun reset() {
        contentVTop = 0f; contentVBot = 1f
        pendingTop  = 0f; pendingBot  = 1f; stableCount = 0
    }
}
