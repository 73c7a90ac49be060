@file:JvmName("AmbilightEffectsKt")

package com.valsator.app

import kotlin.math.sin

/**
 * Processes a raw perimeter-colour array into an effect-modulated output array.
 *
 * Zero-allocation design:
 *   - All output goes into the pre-allocated [outputBuffer].
 *   - All scratch arrays are pre-allocated in the object declaration.
 *   - No lists, no new FloatArray instances inside [apply].
 *
 * Contract:
 *   - [rawColours]  — FloatArray(AMBILIGHT_TOTAL_SEGMENTS * 4), RGBA, always read-only, never mutated.
 *   - Returns       — [outputBuffer], same shape.
 */
object AmbilightEffects {

    /** Output buffer — written by the active effect. */
    private val outputBuffer = FloatArray(AMBILIGHT_TOTAL_SEGMENTS * 4)

    /** Scratch buffer used by the bloom pass (separate from output). */
    private val blurBuffer = FloatArray(AMBILIGHT_TOTAL_SEGMENTS * 4)

    // Pre-allocated HSV scratch to avoid object allocation on every segment.
    private val scratchHsv = FloatArray(3)
    /**
     * rgbToHsv writes only scratchHsv and hsvToRgb writes only scratchRgb. Each call overwrites
     * the previous result, so callers copy values out before the next conversion.
     */
    private val scratchRgb = FloatArray(3)

    /**
     * Apply [effect] to [rawColours] and return the processed colours.
     *
     * @param rawColours  Input perimeter colours (RGBA, 320 floats).
     * @param elapsedMs   Elapsed time in milliseconds.
     * @param brightness    Brightness multiplier.
     * @param saturationBoost Saturation multiplier.
     * @param lastLuminance Luminance of the previous frame (for strobe-sync).
     * @param currentLuminance Luminance of this frame (for strobe-sync).
     *
     * @return [outputBuffer] — valid until the next call to [apply].
     */
    fun apply(
        effect: AmbilightEffect,
        rawColours: FloatArray,
        elapsedMs: Long,
        brightness: Float,
        saturationBoost: Float,
        lastLuminance: Float,
        currentLuminance: Float,
    ): FloatArray =
        when (effect) {
            // Every branch returns the same shared outputBuffer and writes RGBA for all 80
            // segments, so nothing from a previously active effect survives a switch.
            AmbilightEffect.CLASSIC        -> applyClassic(rawColours, brightness, saturationBoost)
            AmbilightEffect.BLOOM          -> applyBloom(rawColours, brightness, saturationBoost)
            AmbilightEffect.NEON_PULSE     -> applyNeonPulse(rawColours, elapsedMs, brightness, saturationBoost)
            AmbilightEffect.CHROMATIC_WAVE -> applyChromaticWave(rawColours, elapsedMs, brightness, saturationBoost)
            AmbilightEffect.FIRE_SURGE     -> applyFireSurge(rawColours, elapsedMs, brightness, saturationBoost)
            // DEEP_SPACE and STEALTH take no saturationBoost; they apply fixed saturation scaling
            // of their own.
            AmbilightEffect.DEEP_SPACE     -> applyDeepSpace(rawColours, elapsedMs, brightness)
            AmbilightEffect.STEALTH        -> applyStealth(rawColours, brightness)
            // Only STROBE_SYNC reads the luminance pair; the other effects ignore it.
            AmbilightEffect.STROBE_SYNC    -> applyStrobeSync(rawColours, elapsedMs, brightness, lastLuminance, currentLuminance)
        }

    /**
     * Calculate the average luminance of the perimeter colours.
     * Used by [AmbilightEffect.STROBE_SYNC] to detect beat events.
     */
    fun calculateLuminance(colours: FloatArray): Float {
        // Shorter arrays yield 0 instead of an index error; longer arrays are read only up to
        // index 319.
        if (colours.size < AMBILIGHT_TOTAL_SEGMENTS * 4) return 0f
        var sum = 0f
        var i = 0
        while (i < AMBILIGHT_TOTAL_SEGMENTS * 4) {
            val r = colours[i]
            val g = colours[i + 1]
            val b = colours[i + 2]
            // Perceived luminance (ITU BT.709)
            sum += LUMA_R * r + LUMA_G * g + LUMA_B * b
            // Stride 4 skips the alpha channel.
            i += 4
        }
        // Average over 80 segments. The BT.709 weights sum to 1, so an all-white input gives 1.0
        // and all-black gives 0.
        return sum / AMBILIGHT_TOTAL_SEGMENTS
    }

    // ── Private effect implementations ───────────────────────────────────────

    private fun applyClassic(raw: FloatArray, brightness: Float, satBoost: Float): FloatArray {
        for (seg in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            val i = seg * 4
            val r = raw[i]; val g = raw[i + 1]; val b = raw[i + 2]
            rgbToHsv(r, g, b)
            // Scale saturation by satBoost.
            scratchHsv[1] = (scratchHsv[1] * satBoost).coerceIn(0f, 1f)
            hsvToRgb(scratchHsv[0], scratchHsv[1], scratchHsv[2])
            outputBuffer[i]     = (scratchRgb[0] * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 1] = (scratchRgb[1] * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 2] = (scratchRgb[2] * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 3] = 1f
        }
        return outputBuffer
    }

    /**
     * Two passes: blur raw into blurBuffer, then colour-grade that into outputBuffer; raw itself
     * is never written.
     */
    private fun applyBloom(raw: FloatArray, brightness: Float, satBoost: Float): FloatArray {
        // Pass 1: blur across neighbouring perimeter segments (wrapping around).
        for (seg in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            var sumR = 0f; var sumG = 0f; var sumB = 0f
            for (k in -BLOOM_KERNEL_RADIUS..BLOOM_KERNEL_RADIUS) {
                // Adding 80 before % keeps the index non-negative, because Kotlin's % takes the
                // sign of the dividend: seg 0 with k = −2 gives 78.
                val src = ((seg + k) + AMBILIGHT_TOTAL_SEGMENTS) % AMBILIGHT_TOTAL_SEGMENTS
                val i = src * 4
                // k in −2..2 maps to kernel indices 0..4. The weights sum to 1, so a uniform
                // perimeter colour passes through the blur unchanged.
                val w = BLOOM_KERNEL[k + BLOOM_KERNEL_RADIUS]
                sumR += raw[i]     * w
                sumG += raw[i + 1] * w
                sumB += raw[i + 2] * w
            }
            val o = seg * 4
            blurBuffer[o]     = sumR
            blurBuffer[o + 1] = sumG
            blurBuffer[o + 2] = sumB
            blurBuffer[o + 3] = 1f
        }
        // Pass 2: boost saturation and brightness of the blurred result.
        for (seg in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            val i = seg * 4
            rgbToHsv(blurBuffer[i], blurBuffer[i + 1], blurBuffer[i + 2])
            scratchHsv[1] = (scratchHsv[1] * satBoost).coerceIn(0f, 1f)
            hsvToRgb(scratchHsv[0], scratchHsv[1], scratchHsv[2])
            outputBuffer[i]     = (scratchRgb[0] * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 1] = (scratchRgb[1] * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 2] = (scratchRgb[2] * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 3] = 1f
        }
        return outputBuffer
    }

    private fun applyNeonPulse(raw: FloatArray, elapsedMs: Long, brightness: Float, satBoost: Float): FloatArray {
        val t = elapsedMs / 1000f  // seconds
        for (seg in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            val i = seg * 4
            // Determine which edge this segment belongs to and assign a phase offset.
            val phase = when {
                // Segments 0–23 are the top edge, 24–39 the right, 40–63 the bottom and 64–79 the
                // left (24, 16, 24 and 16 segments).
                seg < 24 -> NEON_PULSE_PHASE_TOP
                seg < 40 -> NEON_PULSE_PHASE_RIGHT
                seg < 64 -> NEON_PULSE_PHASE_BOTTOM
                else     -> NEON_PULSE_PHASE_LEFT
            }
            // The sine is mapped from [−1, 1] to [0, 1], so the multiplier swings between 0.10 and
            // 1.0 of brightness. At t = 0 the top edge sits at 0.55.
            val pulse = lerp(
                NEON_PULSE_MIN_BRIGHTNESS,
                1f,
                (sin(NEON_PULSE_ANGULAR_FREQ * t + phase) + 1f) * 0.5f,
            ) * brightness

            val r = raw[i]; val g = raw[i + 1]; val b = raw[i + 2]
            rgbToHsv(r, g, b)
            scratchHsv[1] = (scratchHsv[1] * satBoost).coerceIn(0f, 1f)
            hsvToRgb(scratchHsv[0], scratchHsv[1], scratchHsv[2])
            outputBuffer[i]     = (scratchRgb[0] * pulse).coerceIn(0f, 1f)
            outputBuffer[i + 1] = (scratchRgb[1] * pulse).coerceIn(0f, 1f)
            outputBuffer[i + 2] = (scratchRgb[2] * pulse).coerceIn(0f, 1f)
            outputBuffer[i + 3] = 1f
        }
        return outputBuffer
    }

    private fun applyChromaticWave(raw: FloatArray, elapsedMs: Long, brightness: Float, satBoost: Float): FloatArray {
        // 80 segments × 4.5° = 360°, so one full rainbow spans the perimeter and rotates at 36°/s.
        // For example, segment 10 at 1000 ms gets 45 + 36 = 81°.
        for (seg in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            // Phase driven by both spatial position and elapsed time.
            val hue = ((seg * CHROMATIC_HUE_PER_SEGMENT) + elapsedMs * CHROMATIC_WAVE_SPEED_DEG_PER_MS) % 360f
            // Fully saturated rainbow colour for this segment.
            hsvToRgb(hue, 1f, 1f)
            // Copied out because the next hsvToRgb call reuses scratchRgb.
            val rainbowR = scratchRgb[0]
            val rainbowG = scratchRgb[1]
            val rainbowB = scratchRgb[2]

            // Mix rainbow with the source colour at CHROMATIC_WAVE_BLEND ratio.
            val i = seg * 4
            // A blend of 0.60 means 60% rainbow and 40% source colour.
            val mr = lerp(raw[i],     rainbowR, CHROMATIC_WAVE_BLEND)
            val mg = lerp(raw[i + 1], rainbowG, CHROMATIC_WAVE_BLEND)
            val mb = lerp(raw[i + 2], rainbowB, CHROMATIC_WAVE_BLEND)

            rgbToHsv(mr, mg, mb)
            scratchHsv[1] = (scratchHsv[1] * satBoost).coerceIn(0f, 1f)
            hsvToRgb(scratchHsv[0], scratchHsv[1], scratchHsv[2])
            outputBuffer[i]     = (scratchRgb[0] * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 1] = (scratchRgb[1] * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 2] = (scratchRgb[2] * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 3] = 1f
        }
        return outputBuffer
    }

    private fun applyFireSurge(raw: FloatArray, elapsedMs: Long, brightness: Float, satBoost: Float): FloatArray {
        // Low-frequency sine noise produces the flicker envelope.
        for (seg in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            val i = seg * 4
            val r = raw[i]; val g = raw[i + 1]; val b = raw[i + 2]
            rgbToHsv(r, g, b)

            // Warm-suppress cool hues (blues/greens) by scaling their value down.
            val warmFactor = when {
                // Hues at or below 60° or at or above 330° are scaled by 1.4, hues in 150–270° are
                // halved, and the rest are left unchanged.
                scratchHsv[0] <= FIRE_WARM_HUE_MAX -> FIRE_WARM_BOOST                 // red→orange: boost
                scratchHsv[0] >= FIRE_WARM_HUE_WRAP -> FIRE_WARM_BOOST                // crimson wrap: boost
                scratchHsv[0] in FIRE_COOL_HUE_MIN..FIRE_COOL_HUE_MAX -> FIRE_COOL_SUPPRESS // green/blue: suppress
                else                               -> 1f
            }

            // Flicker envelope — overlapping sine waves approximate noise.
            val flicker = lerp(1f - FIRE_FLICKER_DEPTH, 1f,
                sinNoise(seg * FIRE_FLICKER_SEED_SCALE + elapsedMs * FIRE_FLICKER_TIME_SCALE))

            scratchHsv[1] = (scratchHsv[1] * satBoost).coerceIn(0f, 1f)
            // The clamp after the warm boost caps already bright warm colours at V = 1.
            scratchHsv[2] = (scratchHsv[2] * warmFactor).coerceIn(0f, 1f)
            hsvToRgb(scratchHsv[0], scratchHsv[1], scratchHsv[2])

            // sinNoise returns [0, 1] and the depth is 0.25, so flicker stays in [0.75, 1].
            val bright = brightness * flicker
            outputBuffer[i]     = (scratchRgb[0] * bright).coerceIn(0f, 1f)
            outputBuffer[i + 1] = (scratchRgb[1] * bright).coerceIn(0f, 1f)
            outputBuffer[i + 2] = (scratchRgb[2] * bright).coerceIn(0f, 1f)
            outputBuffer[i + 3] = 1f
        }
        return outputBuffer
    }

    // Star state: segment index and last trigger time per star.
    //   Global arrays avoid per-frame allocation; trigger times start staggered.
    private val deepSpaceStarSegment = IntArray(DEEP_SPACE_STAR_COUNT)
    /**
     * Initial times are −1500, −1000 and −500, so the stars first fire at 0, 500 and 1000 ms, then
     * every 1500 ms, staying roughly 500 ms apart.
     */
    private val deepSpaceStarLastMs  = LongArray(DEEP_SPACE_STAR_COUNT) { it * 500L - DEEP_SPACE_STAR_INTERVAL_MS }

    private fun applyDeepSpace(raw: FloatArray, elapsedMs: Long, brightness: Float): FloatArray {
        // Advance star timers.
        for (s in 0 until DEEP_SPACE_STAR_COUNT) {
            // With >=, a star fires on the first frame at or after its interval. Later triggers
            // therefore drift by up to one frame time.
            if (elapsedMs - deepSpaceStarLastMs[s] >= DEEP_SPACE_STAR_INTERVAL_MS) {
                // Assign a random-ish segment based on elapsed time + slot seed.
                deepSpaceStarSegment[s] = ((elapsedMs / 100L + s * 31L) % AMBILIGHT_TOTAL_SEGMENTS).toInt()
                deepSpaceStarLastMs[s]  = elapsedMs
            }
        }

        for (seg in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            val i = seg * 4
            val r = raw[i]; val g = raw[i + 1]; val b = raw[i + 2]
            rgbToHsv(r, g, b)

            // Shift hue towards deep sapphire and desaturate aggressively.
            scratchHsv[0] = lerp(scratchHsv[0], DEEP_SPACE_BLUE_HUE, DEEP_SPACE_BLUE_BIAS)
            scratchHsv[1] = (scratchHsv[1] * (1f - DEEP_SPACE_DESATURATION)).coerceIn(0f, 1f)
            // Very dark base.
            scratchHsv[2] = (scratchHsv[2] * brightness * DEEP_SPACE_BRIGHTNESS_SCALE).coerceIn(0f, 1f)

            hsvToRgb(scratchHsv[0], scratchHsv[1], scratchHsv[2])
            // No clamp is needed here. s and v are already clamped to [0, 1], and hsvToRgb outputs
            // stay within [0, v].
            outputBuffer[i]     = scratchRgb[0]
            outputBuffer[i + 1] = scratchRgb[1]
            outputBuffer[i + 2] = scratchRgb[2]
            outputBuffer[i + 3] = 1f
        }

        // Overlay bright star pixels (white flash at the triggered segment).
        for (s in 0 until DEEP_SPACE_STAR_COUNT) {
            val sinceTrig = elapsedMs - deepSpaceStarLastMs[s]
            // Stars are drawn after the base pass so they overwrite it. A star triggered this
            // frame shows full white and fades linearly to 0 by 200 ms (50 ms gives 0.75). Alpha
            // keeps the 1 written above.
            if (sinceTrig in 0L until DEEP_SPACE_STAR_DURATION_MS) {
                val starIntensity = 1f - sinceTrig.toFloat() / DEEP_SPACE_STAR_DURATION_MS
                val segBase = deepSpaceStarSegment[s] * 4
                outputBuffer[segBase]     = starIntensity
                outputBuffer[segBase + 1] = starIntensity
                outputBuffer[segBase + 2] = starIntensity
            }
        }
        return outputBuffer
    }

    private fun applyStealth(raw: FloatArray, brightness: Float): FloatArray {
        // Heavily desaturated, dimmed version of each segment.
        val br = brightness * STEALTH_BRIGHTNESS_SCALE
        for (seg in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            val i = seg * 4
            rgbToHsv(raw[i], raw[i + 1], raw[i + 2])
            scratchHsv[1] = (scratchHsv[1] * STEALTH_SATURATION_SCALE).coerceIn(0f, 1f)
            hsvToRgb(scratchHsv[0], scratchHsv[1], scratchHsv[2])
            outputBuffer[i]     = (scratchRgb[0] * br).coerceIn(0f, 1f)
            outputBuffer[i + 1] = (scratchRgb[1] * br).coerceIn(0f, 1f)
            outputBuffer[i + 2] = (scratchRgb[2] * br).coerceIn(0f, 1f)
            outputBuffer[i + 3] = 1f
        }
        return outputBuffer
    }

    // Strobe pulse envelope state (linear decay from peak to 0 over STROBE_PULSE_DECAY_MS).
    private var strobePulseIntensity  = 0f
    /**
     * This state persists between calls. Starting at intensity 0 keeps the envelope at 0 until the
     * first detected beat.
     */
    private var strobePulseStartMs    = 0L

    private fun applyStrobeSync(
        raw: FloatArray,
        elapsedMs: Long,
        brightness: Float,
        lastLuminance: Float,
        currentLuminance: Float,
    ): FloatArray {
        // Detect beat: luminance jump exceeding the threshold.
        if (currentLuminance - lastLuminance > STROBE_LUMINANCE_THRESHOLD) {
            // A new beat restarts the envelope at full strength, even in the middle of a decay.
            strobePulseIntensity  = 1f
            strobePulseStartMs    = elapsedMs
        }

        // Linearly decay the pulse envelope over STROBE_PULSE_DECAY_MS.
        val pulseElapsed = elapsedMs - strobePulseStartMs
        // For example, 150 ms after a beat the envelope is 0.5, so each channel sits halfway
        // between source and white before brightness is applied.
        val envelope = if (pulseElapsed < STROBE_PULSE_DECAY_MS)
            strobePulseIntensity * (1f - pulseElapsed.toFloat() / STROBE_PULSE_DECAY_MS)
        else 0f

        for (seg in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            val i = seg * 4
            // At rest: pass through the source colour at [brightness].
            // On beat: flash toward full white then decay.
            val blendR = lerp(raw[i],     1f, envelope)
            val blendG = lerp(raw[i + 1], 1f, envelope)
            val blendB = lerp(raw[i + 2], 1f, envelope)
            outputBuffer[i]     = (blendR * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 1] = (blendG * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 2] = (blendB * brightness).coerceIn(0f, 1f)
            outputBuffer[i + 3] = 1f
        }
        return outputBuffer
    }

    // ── Colour-space math helpers ──────────────────────────────────────────

    /** Convert an RGB triple to HSV, storing the result in [scratchHsv[0..2]]. */
    private fun rgbToHsv(r: Float, g: Float, b: Float) {
        val maxC = maxOf(r, g, b)
        val minC = minOf(r, g, b)
        val delta = maxC - minC

        scratchHsv[2] = maxC
        scratchHsv[1] = if (maxC == 0f) 0f else delta / maxC
        scratchHsv[0] = when {
            // Greys (delta 0) get hue 0; black additionally gets saturation 0 via the maxC check.
            delta == 0f   -> 0f
            // Ties resolve in the order red, green, blue. The % can go negative and is wrapped
            // below: r 1, g 0, b 0.5 gives −0.5 → −30° → 330°.
            maxC == r     -> 60f * (((g - b) / delta) % 6f)
            maxC == g     -> 60f * (((b - r) / delta) + 2f)
            else          -> 60f * (((r - g) / delta) + 4f)
        }.let { if (it < 0f) it + 360f else it }
    }

    /**
     * Convert HSV back to RGB storing the result in [scratchRgb[0..2]].
     *
     * @param h Hue (0–360).
     * @param s Saturation (0–1).
     * @param v Value (0–1).
     */
    private fun hsvToRgb(h: Float, s: Float, v: Float) {
        // Zero saturation gives grey at value v, whatever the hue.
        if (s == 0f) { scratchRgb[0] = v; scratchRgb[1] = v; scratchRgb[2] = v; return }
        // Sector 0–5; % 6 maps h = 360 back to sector 0. For h = 90: i = 1 and f = 0.5, giving (q,
        // v, p).
        val i = (h / 60f).toInt() % 6
        val f = h / 60f - (h / 60f).toInt()
        val p = v * (1f - s)
        val q = v * (1f - f * s)
        val t = v * (1f - (1f - f) * s)
        when (i) {
            0 -> { scratchRgb[0] = v; scratchRgb[1] = t; scratchRgb[2] = p }
            1 -> { scratchRgb[0] = q; scratchRgb[1] = v; scratchRgb[2] = p }
            2 -> { scratchRgb[0] = p; scratchRgb[1] = v; scratchRgb[2] = t }
            3 -> { scratchRgb[0] = p; scratchRgb[1] = q; scratchRgb[2] = v }
            4 -> { scratchRgb[0] = t; scratchRgb[1] = p; scratchRgb[2] = v }
            else -> { scratchRgb[0] = v; scratchRgb[1] = p; scratchRgb[2] = q }
        }
    }

    // ── Scalar maths helpers ────────────────────────────────────────────────

    /** Linear interpolation between [a] and [b] by factor [t]. */
    private fun lerp(a: Float, b: Float, t: Float): Float = a + t * (b - a)

    /** Fast pseudo-noise approximation using three overlapping sinusoids. */
    private fun sinNoise(x: Float): Float {
        val d = x.toDouble()
        // The weights 0.5 + 0.35 + 0.15 sum to 1, so n stays within [−1, 1] before being mapped to
        // [0, 1].
        val n = sin(d) * 0.5 +
                sin(2.71828 * d) * 0.35 +
                sin(d * 3.14159) * 0.15
        // The clamp absorbs float rounding at the extremes.
        return (n.toFloat() * 0.5f + 0.5f).coerceIn(0f, 1f)   // normalise to [0, 1]
    }
}

/**
 * Stealth keeps 15% of brightness and 10% of saturation.
 */
internal const val STEALTH_BRIGHTNESS_SCALE = 0.15f
internal const val STEALTH_SATURATION_SCALE = 0.1f

// ── Perceived luminance weights (ITU-R BT.709) ────────────────────────────────
internal const val LUMA_R = 0.2126f
/**
 * The three weights sum to 1.0, so white maps to luminance 1.
 */
internal const val LUMA_G = 0.7152f
internal const val LUMA_B = 0.0722f

// ── Effect-specific tuning constants ─────────────────────────────────────────

internal const val BLOOM_KERNEL_RADIUS  = 2

// CHROMATIC_WAVE
internal const val CHROMATIC_HUE_PER_SEGMENT = 4.5f
/**
 * 0.036°/ms is 36°/s, so the rainbow completes a full turn every 10 s.
 */
internal const val CHROMATIC_WAVE_SPEED_DEG_PER_MS = 0.036f
internal const val CHROMATIC_WAVE_BLEND     = 0.60f

// FIRE_SURGE — suppress cool hues, amplify warm ones
internal const val FIRE_FLICKER_DEPTH       = 0.25f   // 0 = no flicker, 1 = full black
/**
 * The flicker argument advances 7.3 per segment and 0.003 per ms, so neighbouring segments flicker
 * out of step.
 */
internal const val FIRE_FLICKER_SEED_SCALE  = 7.3f
internal const val FIRE_FLICKER_TIME_SCALE  = 0.003f
internal const val FIRE_WARM_HUE_MAX        = 60f
internal const val FIRE_WARM_BOOST          = 1.40f
internal const val FIRE_COOL_HUE_MIN        = 150f
internal const val FIRE_COOL_HUE_MAX        = 270f
internal const val FIRE_COOL_SUPPRESS       = 0.50f
internal const val FIRE_WARM_HUE_WRAP       = 330f

// DEEP_SPACE  — stars and deep blue base
internal const val DEEP_SPACE_STAR_COUNT    = 3
/**
 * Each star flashes for 200 ms once every 1500 ms.
 */
internal const val DEEP_SPACE_STAR_INTERVAL_MS = 1500L
internal const val DEEP_SPACE_STAR_DURATION_MS = 200L
internal const val DEEP_SPACE_BLUE_HUE      = 220f     // deep sapphire
internal const val DEEP_SPACE_BLUE_BIAS     = 0.30f
internal const val DEEP_SPACE_DESATURATION  = 0.85f
internal const val DEEP_SPACE_BRIGHTNESS_SCALE = 0.50f

// STROBE_SYNC  — beat detection threshold and pulse decay
internal const val STROBE_LUMINANCE_THRESHOLD = 0.10f
internal const val STROBE_PULSE_DECAY_MS      = 300L

// NEON_PULSE   — per-panel pulse frequency and minimum
internal const val NEON_PULSE_FREQUENCY_HZ  = 1.2f
internal const val NEON_PULSE_MIN_BRIGHTNESS = 0.10f
internal const val NEON_PULSE_ANGULAR_FREQ  = 7.5398f   // ≈ 2π × NEON_PULSE_FREQUENCY_HZ

// NEON_PULSE phased offsets — top/right/bottom/left stagger the pulses
internal const val NEON_PULSE_PHASE_TOP     = 0f
/**
 * The phases step by a quarter period; at 1.2 Hz, adjacent edges peak about 208 ms apart.
 */
internal const val NEON_PULSE_PHASE_RIGHT   = 1.5708f
internal const val NEON_PULSE_PHASE_BOTTOM  = 3.1416f
internal const val NEON_PULSE_PHASE_LEFT    = 4.7124f

/**
 * Five weights (2 × radius + 1) that sum to 1.0.
 */
internal val BLOOM_KERNEL = floatArrayOf(0.10f, 0.20f, 0.40f, 0.20f, 0.10f)  // normalised, radius 2
