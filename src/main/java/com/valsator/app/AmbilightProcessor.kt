package com.valsator.app

import android.graphics.Bitmap
import android.util.Log

// ================================================================================================
// AMBILIGHT PROCESSOR — Sample the media bitmap and output 80 segments
// ================================================================================================
//
// WHAT THIS FILE DOES:
// Takes a captured screen image (Bitmap) and calculates the average colour of 80 regions around
// its perimeter. It then applies smoothing so the lights fade between colours rather than
// changing abruptly.
//
// SEGMENT ORDER (indices 0-79 wrap around the entire perimeter, clockwise):
//   0-23   TOP edge, left → right
//   24-39  RIGHT edge, top → bottom
//   40-63  BOTTOM edge, right → left
//   64-79  LEFT edge, bottom → top
//
// OUTPUT (outputBuffer): a FloatArray of 320 floats (80 segments x 4 RGBA floats)
//   Each group of 4: [R, G, B, A] all in 0.0–1.0 range
//
// TEMPORAL SMOOTHING (blend factor):
//   outputBuffer[i] = previousColour[i] + blendSpeed * (currentColour[i] - previousColour[i])
//   blendSpeed=0.05 (slow) to 1.0 (instant). Default = 0.30 (see AMBILIGHT_BLEND_SPEEDS).
//
// COORDINATE SYSTEM NOTE:
//   The bitmap has its origin at TOP-LEFT (x right, y down).
//   Retrieve pixel: bitmap.getPixel(x, y) where x=column, y=row.
//
// ================================================================================================
class AmbilightProcessor {

    // ================================================================================================
    // OUTPUT BUFFER — stores the last computed 80-segment colour array
    // ================================================================================================
    // Format:  [R0, G0, B0, A0, R1, G1, B1, A1, ..., R79, G79, B79, A79]
    // Size:    80 segments x 4 channels = 320 floats
    // Range:   0.0 – 1.0 per channel
    // Alpha:   always 1.0
    private val outputBuffer = FloatArray(AMBILIGHT_TOTAL_SEGMENTS * 4).also { fillNeutral(it) }

    // Intermediate buffer — holds the raw (unsmoothed) computed colours for the current frame
    private val currentFrameBuffer = FloatArray(AMBILIGHT_TOTAL_SEGMENTS * 4)

    // Previous frame colours for temporal smoothing
    private var previousFrameColours: FloatArray? = null

    // Index into AMBILIGHT_BLEND_SPEEDS[]. 0 = very slow, 4 = instant. Default = 2 (0.3).
    // Values outside the valid range are clamped.
    var blendSpeedIndex: Int = AMBILIGHT_DEFAULT_BLEND_SPEED_INDEX
        set(value) { field = value.coerceIn(0, AMBILIGHT_BLEND_SPEEDS.lastIndex) }

    // Debug logging — when true, per-frame stats are written to Logcat.
    var debugLogging: Boolean = false

    // ================================================================================================
    // PUBLIC API
    // ================================================================================================

    /**
     * Process a captured screen frame and return the 80-segment colour array.
     *
     * Samples the perimeter regions, blends with previous frame for smoothing.
     *
     * @param bitmap The captured screen image.
     *
     * @return FloatArray of size AMBILIGHT_TOTAL_SEGMENTS×4 (320 floats).
     *         Layout per segment: [R, G, B, A] in 0.0–1.0 range.
     *         Returns outputBuffer (last known frame) unchanged if the bitmap is recycled or
     *         smaller than AMBILIGHT_MIN_BITMAP_SIZE in either dimension.
     */
    fun processFrame(bitmap: Bitmap): FloatArray {
        // A recycled bitmap cannot be read, and the 32 px minimum keeps every segment at least 1
        // px wide and every edge band at least 8 px deep (32 / 4).
        if (bitmap.isRecycled || bitmap.width < AMBILIGHT_MIN_BITMAP_SIZE
            || bitmap.height < AMBILIGHT_MIN_BITMAP_SIZE) {
            Log.w(LOG_TAG, "AmbilightProcessor: invalid bitmap — returning last buffer")
            // This is the same array instance every time, so callers see it change in place on the
            // next processed frame.
            return outputBuffer
        }

        // Order matters: applyTemporalSmoothing reads currentFrameBuffer, so the new frame must be
        // sampled first.
        extractAllSegments(bitmap) // Samples every edge of a bitmap then stores the different colours in currentFrameBuffer
        applyTemporalSmoothing() // Blends the fresh colours into outputBuffer instead of jumping instantly.
        if (debugLogging) logDebugInfo()
        return outputBuffer
    }

    /**
     * Return the last computed 80-segment colour array without processing a new frame.
     *
     * OUTPUT: outputBuffer: FloatArray(320) — last computed smoothed colours.
     * If no frame has been processed yet, returns neutral grey (0.2, 0.2, 0.2) for all segments + alpha 1.0.
     */
    fun processFrame(): FloatArray = outputBuffer

    /**
     * Calculate the average luminance of a set of RGBA colours.
     *
     * Formula: L = 0.2126 x R + 0.7152 x G + 0.0722 x B  (BT.709)
     * Averaged across all 80 segments.
     *
     * INPUT:  colours — a FloatArray with the same layout as outputBuffer (320 floats)
     * OUTPUT: Float average luminance across all segments.
     *         Returns 0.0f if the array holds fewer than 320 floats.
     */
    fun calculateLuminance(colours: FloatArray): Float {
        // Floats past index 319 are ignored.
        if (colours.size < AMBILIGHT_TOTAL_SEGMENTS * 4) return 0f
        var sum = 0f
        for (i in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            val r = colours[i * 4]
            val g = colours[i * 4 + 1]
            val b = colours[i * 4 + 2]
            // The three weights sum to 1.0, so an all-white segment gives 1.0 and the result stays
            // in 0.0–1.0.
            sum += LUMINANCE_COEFF_R * r + LUMINANCE_COEFF_G * g + LUMINANCE_COEFF_B * b
        }
        return sum / AMBILIGHT_TOTAL_SEGMENTS
    }

    // ================================================================================================
    // PRIVATE HELPERS
    // ================================================================================================

    private fun extractAllSegments(bitmap: Bitmap) {
        val w = bitmap.width
        val h = bitmap.height
        // Edge depth: how far inward each edge segment samples, capped at a quarter of the smaller dimension.
        // Left segments sample x 0-15, right segments 16 px from right, top/bottom segments 16 px from top/bottom.
        val edgeDepth = AMBILIGHT_EDGE_DEPTH_PX.coerceAtMost(minOf(w, h) / 4)
        // Capture the TOP edge (segments 0-23) Divides the screen into 24 segments along the top
        val topSegWidth = w / AMBILIGHT_SEGMENT_TOP

        // Integer division drops the remainder. For w=1000, each segment is 41 px wide, covering x
        // 0–983, and the last 16 columns are never sampled.
        for (i in 0 until AMBILIGHT_SEGMENT_TOP) {
            val xStart = i * topSegWidth
            val xEnd = (i + 1) * topSegWidth

            // On this edge the loop index is the segment index itself.
            sampleRegion(bitmap, startX = xStart, endX = xEnd, startY = 0, endY = edgeDepth, i)
        }


        // Capture the RIGHT edge (segments 24-39), from top to bottom

        val rightSegHeight = h / AMBILIGHT_SEGMENT_RIGHT
        // Since edgeDepth is at most a quarter of the width, this start stays inside the bitmap.
        val cropRightStartX = (w - edgeDepth).coerceAtLeast(0)
        for (i in 0 until AMBILIGHT_SEGMENT_RIGHT) {
            val yStart = i * rightSegHeight
            val yEnd = (i + 1) * rightSegHeight

            // Right-edge segments follow the 24 top segments, giving indices 24–39.
            sampleRegion(bitmap, cropRightStartX, w, yStart, yEnd, i + AMBILIGHT_SEGMENT_TOP)
        }


        // Capture the BOTTOM edge (segments 40-63), right to left

        val bottomSegWidth = w / AMBILIGHT_SEGMENT_BOTTOM
        val cropBottomStartY = (h - edgeDepth).coerceAtLeast(0)
        for (i in 0 until AMBILIGHT_SEGMENT_BOTTOM) {
            // Reversed so segment 40 (i=0) is the rightmost column. For i=0 with w=1000, x runs
            // 943–983.
            val xStart = (AMBILIGHT_SEGMENT_BOTTOM - 1 - i) * bottomSegWidth
            val xEnd = (AMBILIGHT_SEGMENT_BOTTOM - i) * bottomSegWidth

            // Offset 24 + 16 = 40, giving indices 40–63.
            sampleRegion(bitmap, startX = xStart, endX = xEnd, startY = cropBottomStartY, endY = h, i+AMBILIGHT_SEGMENT_TOP+AMBILIGHT_SEGMENT_RIGHT)
        }


        // Capture the LEFT edge (segments 64-79), bottom to top
        val leftSegHeight = h / AMBILIGHT_SEGMENT_LEFT

        for (i in 0 until AMBILIGHT_SEGMENT_LEFT) {
            // Reversed so segment 64 (i=0) is the lowest band and the order continues clockwise.
            val yStart = (AMBILIGHT_SEGMENT_LEFT - 1 - i) * leftSegHeight
            val yEnd = (AMBILIGHT_SEGMENT_LEFT - i) * leftSegHeight

            // Offset 24 + 16 + 24 = 64, giving indices 64–79.
            sampleRegion(bitmap, startX = 0, endX = edgeDepth, startY = yStart, endY = yEnd, i+AMBILIGHT_SEGMENT_TOP+AMBILIGHT_SEGMENT_RIGHT+AMBILIGHT_SEGMENT_BOTTOM)
        }
    }


    private fun sampleRegion(
        bitmap: Bitmap,
        startX: Int,
        endX: Int,
        startY: Int,
        endY: Int,
        segmentIndex: Int
    ) {
        // Averaged colours across the region (use sparse sampling for performance):
        // Sample every AMBILIGHT_SAMPLE_STEP_PX pixels horizontally and vertically.
        // If no pixel of the region lies inside the bitmap, fall back to neutral grey.

        var sumRed = 0
        var sumGreen = 0
        var sumBlue = 0
        var numPixels = 0

        // Sampling starts at the region's first row and column. A 41×16 region samples x offsets
        // 0, 4, …, 40 and y 0, 4, 8, 12, which is 11 × 4 = 44 pixels.
        for (y in startY until endY step AMBILIGHT_SAMPLE_STEP_PX) {
            // These breaks stop at the bitmap edge, so getPixel never receives out-of-range
            // coordinates.
            if (y >= bitmap.height) break
            for (x in startX until endX step AMBILIGHT_SAMPLE_STEP_PX) {
                if (x >= bitmap.width) break
                val c = bitmap.getPixel(x, y)

                // getPixel returns a packed ARGB int, and the source alpha byte is ignored.
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF

                sumRed += r
                sumGreen += g
                sumBlue += b
                numPixels++
            }
        }
        val base = segmentIndex * 4
        if (numPixels > 0) {
            // Dividing by count × 255 gives the mean in 0.0–1.0. For example, sumRed=2550 with 10
            // pixels gives 1.0.
            currentFrameBuffer[base] = sumRed / (numPixels * 255f)
            currentFrameBuffer[base + 1] = sumGreen / (numPixels * 255f)
            currentFrameBuffer[base + 2] = sumBlue / (numPixels * 255f)
        } else {
            // fallback to value of 0.2, a dim neutral grey
            currentFrameBuffer[base + 0] = AMBILIGHT_NEUTRAL_GREY
            currentFrameBuffer[base + 1] = AMBILIGHT_NEUTRAL_GREY
            currentFrameBuffer[base + 2] = AMBILIGHT_NEUTRAL_GREY
        }
        // Alpha is always fully opaque
        currentFrameBuffer[base + 3] = 1f
    }


    // Blends each value from the previous frame toward the current frame by the chosen
    // blend speed (5%-100%).
    // Bigger alpha -> faster reaction, Smaller alpha = More blending = smoother transitions
    // newOutput[i] = oldOutput[i] + (newInput[i] - oldOutput[i]) * alpha or weight
    //
    // If alpha = 1: Directly copy current frame to output buffer
    // If alpha = 0.15: output changes by only 15% toward the current frame
    private fun applyTemporalSmoothing() {
        // The setter clamps blendSpeedIndex, so this lookup cannot go out of bounds.
        val alpha = AMBILIGHT_BLEND_SPEEDS[blendSpeedIndex] // Blend factor of the selected preset
        val previous = previousFrameColours
        // The first frame jumps straight to the sampled colours rather than fading in from the
        // initial neutral grey.
        if (previous == null) {
            // FIRST FRAME EVER.
            // There's no past frame to blend with — just copy it.
            // Copy current → output. Nothing to blend from, so jump straight to the current reading.
            currentFrameBuffer.copyInto(outputBuffer, 0, 0, AMBILIGHT_TOTAL_SEGMENTS * 4)
        } else {
            for (i in 0 until AMBILIGHT_TOTAL_SEGMENTS * 4) {
                // This is exponential smoothing. With previous 0.2, current 1.0 and alpha 0.3, the
                // result is 0.44, then 0.608 on the next frame.
                outputBuffer[i] = previous[i] + (currentFrameBuffer[i] - previous[i]) * alpha
            }
        }

        // Remember this frame's output as the base for the next blend.
        val previousOutput = previousFrameColours
        if (previousOutput == null) {
            // This is a separate copy, so edits a caller makes to the returned outputBuffer do not
            // change the base for the next blend.
            previousFrameColours = outputBuffer.copyOf()
        } else {
            // Reuse the array instead of allocating a new one every frame.
            outputBuffer.copyInto(previousOutput, 0, 0, AMBILIGHT_TOTAL_SEGMENTS * 4)
        }
    }




    /**
     * Fill the given buffer with neutral grey (0.2, 0.2, 0.2) and alpha 1.0 for each segment.
     * Used at startup so the output shows a visible but neutral light rather than black.
     */
    private fun fillNeutral(buf: FloatArray) {
        // This assumes the size is a multiple of 4, which holds for the 320-float buffers used
        // here.
        for (i in 0 until buf.size step 4) {
            buf[i] = AMBILIGHT_NEUTRAL_GREY
            buf[i + 1] = AMBILIGHT_NEUTRAL_GREY
            buf[i + 2] = AMBILIGHT_NEUTRAL_GREY
            buf[i + 3] = 1f
        }
    }

    /**
     * Calculate basic diagnostic info and write to Logcat (LOG_TAG = "ValsaTor").
     * Only called if debugLogging = true.
     *
     * Prints: average, minimum and maximum luminance across all segments, and the colour of segment 0.
     */
    private fun logDebugInfo() {
        // Luminance statistics over the smoothed output
        var sumLum = 0f
        var minLum = Float.MAX_VALUE
        // -Float.MAX_VALUE is used here because Float.MIN_VALUE is the smallest positive float,
        // not the most negative.
        var maxLum = -Float.MAX_VALUE
        for (i in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            // These are the same BT.709 weights as calculateLuminance, applied to the smoothed
            // output.
            val lum = LUMINANCE_COEFF_R * outputBuffer[i * 4] + LUMINANCE_COEFF_G * outputBuffer[i * 4 + 1] + LUMINANCE_COEFF_B * outputBuffer[i * 4 + 2]
            sumLum += lum
            if (lum < minLum) minLum = lum
            if (lum > maxLum) maxLum = lum
        }
        val avgLum = sumLum / AMBILIGHT_TOTAL_SEGMENTS
        // String.format uses the default locale, so the decimal separator may be a comma.
        Log.d(LOG_TAG, String.format("Ambilight: avg=%.3f min=%.3f max=%.3f | top[0]=(%.2f,%.2f,%.2f)",
            avgLum, minLum, maxLum,
            outputBuffer[0], outputBuffer[1], outputBuffer[2]))
    }

}

/**
 * Number of segments along the left edge of the image.
 */
const val AMBILIGHT_SEGMENT_LEFT = 16
/**
 * The segment counts set the index ranges used in extractAllSegments and the total buffer size.
 * Changing any of them shifts every later edge's indices.
 */
const val AMBILIGHT_SEGMENT_BOTTOM = 24

/**
 * Number of horizontal segment columns along the top edge of the image.
 * The bottom edge uses the same count so top and bottom are symmetric.
 */
const val AMBILIGHT_SEGMENT_TOP = 24

/**
 * Number of segments along the right edge of the image.
 */
const val AMBILIGHT_SEGMENT_RIGHT = 16

/**
 * Total number of perimeter segments = TOP + RIGHT + BOTTOM + LEFT.
 */
const val AMBILIGHT_TOTAL_SEGMENTS = AMBILIGHT_SEGMENT_TOP +AMBILIGHT_SEGMENT_RIGHT + AMBILIGHT_SEGMENT_BOTTOM + AMBILIGHT_SEGMENT_LEFT // 80

/**
 * Minimum bitmap dimension to process. Guards against invalid captures.
 */
private const val AMBILIGHT_MIN_BITMAP_SIZE = 32

/**
 * Step size for subsampling pixels within each segment region. Sampling every Nth pixel
 * reduces computation while maintaining representative colour data.
 * Lower = more accurate but slower. Higher = faster but less accurate.
 */
private const val AMBILIGHT_SAMPLE_STEP_PX = 4

/**
 * Default grey value used at startup and when no pixel of a region could be sampled.
 */
private const val AMBILIGHT_NEUTRAL_GREY = 0.2f

/**
 * Blend speed presets (index 0–4). Higher index = faster / snappier colour transitions.
 * Index 2 (0.30) is the default.
 */
val AMBILIGHT_BLEND_SPEEDS = floatArrayOf(0.05f, 0.15f, 0.3f, 0.6f, 1.0f)

/** Default blend speed index (0.30 blend factor). */
const val AMBILIGHT_DEFAULT_BLEND_SPEED_INDEX = 2

/**
 * How many pixels deep (inward from the screen edge) to sample for each segment.
 */
private const val AMBILIGHT_EDGE_DEPTH_PX = 16

/**
 * BT.709 luminance coefficients for calculating perceived brightness.
 */
private const val LUMINANCE_COEFF_R = 0.2126f
/**
 * The three coefficients sum to 1.0.
 */
private const val LUMINANCE_COEFF_G = 0.7152f
private const val LUMINANCE_COEFF_B = 0.0722f

/** Log tag for Logcat debug messages. */
private const val LOG_TAG = "ValsaTor"
