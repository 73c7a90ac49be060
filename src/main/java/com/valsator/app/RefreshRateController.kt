package com.valsator.app

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Runtime refresh-rate control.
 *
 * Chooses a supported display rate that is an integer multiple of the video
 * fps and requests it through the native XR bridge.
 */
object RefreshRateController {

    private var initDone = false
    private var supported: FloatArray? = null
    private var originalHz = 0f
    private var appliedHz = 0f

    /**
     * Diagnostic toggle for forcing 72Hz.
     */
    @Volatile internal var devForce72Hz = true

    private fun ensureInit() {
        if (initDone) return
        initDone = true
        if (!XrNativeBridge.load()) { supported = floatArrayOf(); return }
        try {
            // Runs at most once; if the native calls throw, supported stays empty and originalHz
            // 0, and nothing is retried.
            supported = XrNativeBridge.nativeGetSupportedRefreshRates()
            originalHz = XrNativeBridge.nativeGetCurrentRefreshRate()
        } catch (t: Throwable) {
            supported = floatArrayOf()
        }
    }

    /**
     * Pick the largest supported rate that is an integer multiple of fps
     * (within 0.75Hz).
     * @param sup supported rates; @param force72 true -> an available 72Hz
     * rate is returned first. Returns 0f when no clean multiple exists.
     */
    internal fun chooseRate(fps: Float, sup: FloatArray, force72: Boolean): Float {
        if (fps <= 0f || fps.isInfinite() || fps.isNaN()) return 0f
        if (force72) {
            for (r in sup) if (abs(r - 72f) < 0.1f) return r
        }
        var best = 0f
        for (r in sup) {
            // For fps 24 with rates 60, 72, 90 and 120: 60 -> multiple 3 (72, off by 12), 72 -> 3
            // (exact), 90 -> 4 (96, off by 6), 120 -> 5 (exact); the result is 120, or 72 when
            // force72 is set.
            val mult = (r / fps).roundToInt()
            // The 0.75Hz tolerance accepts near rates such as 23.976 x 3 = 71.928 against 72.
            if (mult >= 1 && abs(r - mult * fps) <= 0.75f) {
                if (r > best) best = r   // largest matching multiple
            }
        }
        return best
    }

    /**
     * Match the panel rate to the video fps. No-op (keeps last state) when fps
     * unknown or no clean multiple exists. Only re-applies on rate change.
     */
    fun matchToFps(fps: Float) {
        // NaN passes this check but chooseRate returns 0 for it, so the call still does nothing.
        if (fps <= 0f) return
        ensureInit()
        val s = supported
        if (s == null || s.isEmpty()) return
        val chosen = chooseRate(fps, s, devForce72Hz)
        if (chosen <= 0f) return  // unknown/no-clean-multiple -> keep state
        if (abs(chosen - appliedHz) < 0.1f) return   // no change
        try {
            if (XrNativeBridge.nativeRequestRefreshRate(chosen)) {
                // Recorded only when the native request reports success, so a failed request is
                // attempted again on the next call.
                appliedHz = chosen
            }
        } catch (_: Throwable) { }
    }

    /** Restore the original panel rate on exit. */
    fun restore() {
        if (appliedHz <= 0f) return
        ensureInit()
        // Falls back to the highest supported rate when the starting rate could not be read.
        val r = if (originalHz > 0f) originalHz else (supported?.maxOrNull() ?: 0f)
        if (r > 0f) {
            try { XrNativeBridge.nativeRequestRefreshRate(r) } catch (_: Throwable) { }
        }
        appliedHz = 0f
    }
}
