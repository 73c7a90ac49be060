package com.valsator.app

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log

private const val LOG_TAG = "ValsaTor"

// Grid configuration: 5x3 zones
private const val GRID_WIDTH = 5
private const val GRID_HEIGHT = 3
private const val TOTAL_ZONES = GRID_WIDTH * GRID_HEIGHT // 15 zones

// Temporal smoothing configuration
private const val SMOOTHING_WINDOW_FRAMES = 8
/**
 * Each frame moves the smoothed value one eighth (0.125) of the way to the new sample, so a step
 * change is about 66% complete after 8 frames (1 - 0.875^8 ≈ 0.66).
 */
private const val SMOOTHING_ALPHA = 1f / SMOOTHING_WINDOW_FRAMES

// Luminance coefficients (ITU-R BT.709)
private const val LUMINANCE_R = 0.2126f
private const val LUMINANCE_G = 0.7152f
private const val LUMINANCE_B = 0.0722f

// Minimum bitmap size to process
private const val MIN_BITMAP_SIZE = 32

// Zone margin as percentage (8% from each edge)
private const val SAMPLE_ZONE_MARGIN = 0.08f

/**
 * Ambient Light Colour Analyser
 * 
 * Divides video frame into a 15-zone (5x3) grid to compute:
 * - Average RGB per zone
 * - Brightness (luminance)
 * - Saturation
 * 
 * Includes temporal smoothing to reduce flicker.
 */
class AuraLightColourAnalyser {
    
    // Current frame zone data
    private val currentZones = Array(TOTAL_ZONES) { AuraLightZone() }
    
    // Smoothed zone data for rendering (temporal smoothing applied)
    private val smoothedZones = Array(TOTAL_ZONES) { AuraLightZone() }
    
    // Zone sampling regions (pre-calculated for bitmap size)
    private var samplingRegions: Array<Rect>? = null
    
    // Last analyzed bitmap dimensions for region calculation
    private var lastBitmapWidth = 0
    private var lastBitmapHeight = 0
    
    /**
     * Analyze a video frame bitmap and extract zone data
     * @param bitmap The video frame to analyze
     * @return Array of AuraLightZone representing the 15-zone grid
     */
    fun analyzeFrame(bitmap: Bitmap?): Array<AuraLightZone> {
        // Invalid frames return the internal currentZones array filled with neutral grey.
        // Smoothing is skipped and smoothedZones is left unchanged. Callers get live internal
        // arrays that the next call overwrites.
        if (bitmap == null || bitmap.width < MIN_BITMAP_SIZE || bitmap.height < MIN_BITMAP_SIZE) {
            // Return default neutral zones if bitmap is invalid
            for (i in 0 until TOTAL_ZONES) {
                currentZones[i] = AuraLightZone(
                    averageR = 0.2f,
                    averageG = 0.2f,
                    averageB = 0.2f,
                    brightness = 0.2f,
                    saturation = 0f
                )
            }
            return currentZones
        }
        
        // Update sampling regions if bitmap size changed
        updateSamplingRegions(bitmap.width, bitmap.height)
        
        // Sample each zone
        val regions = samplingRegions!!
        for (i in 0 until TOTAL_ZONES) {
            currentZones[i] = sampleZone(bitmap, regions[i])
        }
        
        // Apply temporal smoothing to reduce flicker
        applyTemporalSmoothing()
        
        return smoothedZones
    }
    
    /**
     * Update sampling region coordinates based on bitmap dimensions
     */
    private fun updateSamplingRegions(width: Int, height: Int) {
        // Regions are cached and rebuilt only when the frame size changes.
        if (width == lastBitmapWidth && height == lastBitmapHeight && samplingRegions != null) {
            return // No update needed
        }
        
        lastBitmapWidth = width
        lastBitmapHeight = height
        
        // Margins are truncated to whole pixels. Example for 1920x1080: margins 153 and 86, inner
        // area 1614x908, zones 322x302.
        val marginX = (width * SAMPLE_ZONE_MARGIN).toInt()
        val marginY = (height * SAMPLE_ZONE_MARGIN).toInt()
        val innerWidth = width - 2 * marginX
        val innerHeight = height - 2 * marginY
        
        val zoneWidth = innerWidth / GRID_WIDTH
        val zoneHeight = innerHeight / GRID_HEIGHT
        
        samplingRegions = Array(TOTAL_ZONES) { index ->
            val zoneX = index % GRID_WIDTH
            val zoneY = index / GRID_WIDTH
            
            Rect().apply {
                left = marginX + (zoneX * zoneWidth)
                top = marginY + (zoneY * zoneHeight)
                // The last column and row take the integer-division remainder so the grid reaches
                // the inner edge. At 1920 wide the last column is 1441..1767, which is 326 pixels.
                right = left + (if (zoneX < GRID_WIDTH - 1) zoneWidth else (width - marginX - left))
                bottom = top + (if (zoneY < GRID_HEIGHT - 1) zoneHeight else (height - marginY - top))
            }
        }
        
        Log.d(LOG_TAG, "AuraLightColourAnalyser: Updated 5x3 sampling regions for ${width}x${height}")
    }
    
    /**
     * Sample pixels within a zone region and calculate metrics
     */
    private fun sampleZone(bitmap: Bitmap, region: Rect): AuraLightZone {
        var totalR = 0f
        var totalG = 0f
        var totalB = 0f
        var sampleCount = 0
        
        // Sample every Nth pixel for performance (adaptive based on zone size)
        val stepX = maxOf(1, region.width() / 12)
        val stepY = maxOf(1, region.height() / 12)
        
        for (y in region.top until region.bottom step stepY) {
            for (x in region.left until region.right step stepX) {
                val pixel = bitmap.getPixel(x, y)
                
                // Pixels are packed ARGB ints; alpha is ignored.
                val r = ((pixel shr 16) and 0xFF) / 255f
                val g = ((pixel shr 8) and 0xFF) / 255f
                val b = (pixel and 0xFF) / 255f
                
                totalR += r
                totalG += g
                totalB += b
                sampleCount++
            }
        }
        
        // Only an empty region gives no samples. The fallback matches the invalid-frame grey.
        if (sampleCount == 0) {
            return AuraLightZone(0.2f, 0.2f, 0.2f, 0.2f, 0f)
        }
        
        // Calculate averages
        val avgR = totalR / sampleCount
        val avgG = totalG / sampleCount
        val avgB = totalB / sampleCount
        
        // Calculate luminance (brightness)
        val luminance = LUMINANCE_R * avgR + LUMINANCE_G * avgG + LUMINANCE_B * avgB
        
        // Calculate saturation
        val max = maxOf(avgR, avgG, avgB)
        val min = minOf(avgR, avgG, avgB)
        // HSV-style saturation. The threshold avoids dividing by near zero for black zones.
        val saturation = if (max > 0.001f) (max - min) / max else 0f
        
        return AuraLightZone(
            averageR = avgR,
            averageG = avgG,
            averageB = avgB,
            brightness = luminance,
            saturation = saturation
        )
    }
    
    /**
     * Apply temporal smoothing to reduce flicker
     * Uses exponential moving average for stable light colours
     */
    private fun applyTemporalSmoothing() {
        for (i in 0 until TOTAL_ZONES) {
            // smoothedZones start at zero, so the first frames fade in from black.
            smoothedZones[i].lerp(currentZones[i], SMOOTHING_ALPHA)
        }
    }
    
    /**
     * Get current smoothed zone data
     * Returns flattened array, five floats per zone
     */
    fun getZoneDataArray(): FloatArray {
        // Five floats per zone (R, G, B, brightness, saturation); zone i starts at offset i * 5.
        val data = FloatArray(TOTAL_ZONES * 5)
        
        for (i in 0 until TOTAL_ZONES) {
            val zoneArray = smoothedZones[i].toArray()
            System.arraycopy(zoneArray, 0, data, i * 5, 5)
        }
        
        return data
    }
    
    /**
     * Zone names in grid order
     */
    fun getZoneNames(): Array<String> {
        // Order matches zone index = row * 5 + column.
        return arrayOf(
            "Top Left", "Top Left-Center", "Top Center", "Top Right-Center", "Top Right",
            "Middle Left", "Middle Left-Center", "Middle Center", "Middle Right-Center", "Middle Right",
            "Bottom Left", "Bottom Left-Center", "Bottom Center", "Bottom Right-Center", "Bottom Right"
        )
    }
    
    /**
     * Normalized 2D zone positions
     */
    fun getZonePositions(): Array<FloatArray> {
        return Array(TOTAL_ZONES) { index ->
            val x = (index % GRID_WIDTH).toFloat() / (GRID_WIDTH - 1) * 2f - 1f
            val y = (index / GRID_WIDTH).toFloat() / (GRID_HEIGHT - 1) * 2f
            floatArrayOf(x, 1f - y) // Flip Y so the top row is +1
        }
    }
}
