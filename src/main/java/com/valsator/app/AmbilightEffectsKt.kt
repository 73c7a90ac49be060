@file:JvmName("AmbilightEffectsKt")

package com.valsator.app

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
