/*
 * Collects per-frame timings and periodically logs a summary of frame rate, frame-time spread and
 * skipped frames; the frame times are in nanoseconds, judging by the conversions. Each recordFrame
 * call appends to a bounded history and updates lifetime counters under the frameHistory lock, and
 * may then run the report inside that same lock. getCurrentMetrics returns the same averages as a
 * snapshot object. reset clears everything and restarts the report timer, and all mutable state in
 * the singleton is guarded by that one monitor.
 */
package com.valsator.app

import android.util.Log
import kotlin.math.sqrt

/**
 * XR Performance Monitor for Quest performance optimization
 * 
 * Tracks frame times, measures FPS consistency, measures frame-time jitter
 * Compares targeted fps vs actual fps
 */
object XrPerformanceMonitor {
    private const val LOG_TAG = "ValsaTor"
    /**
     * Bounds the history window: at 72 fps, 180 frames span 2.5 seconds, so the one-second
     * recent-FPS window fits inside it.
     */
    private const val FRAME_HISTORY_SIZE = 180
    private const val QUEST_TARGET_FPS = 72
    private const val REPORT_INTERVAL_MS = 5000L
    
    // Frame timing data
    private val frameHistory = mutableListOf<FrameData>()
    /**
     * Lifetime counters since the last reset; unlike frameHistory they are never trimmed, so
     * averages, min and max cover every recorded frame.
     */
    private var frameCount = 0L
    private var droppedFrames = 0L
    
    // Performance metrics
    private var totalFrameTime = 0L
    /**
     * Starts at Long.MAX_VALUE so that the first minOf takes the first frame time;
     * getCurrentMetrics maps this sentinel to 0.0 when no frame exists.
     */
    private var minFrameTime = Long.MAX_VALUE
    private var maxFrameTime = 0L
    /**
     * Starts at 0, so the first recorded frame triggers a report at once; reset sets it to the
     * current time instead.
     */
    private var lastReportTime = 0L
    
    /**
     * Frame data for analysis
     */
    private data class FrameData(
        val timestamp: Long,
        val frameTime: Long,
        val shouldRender: Boolean
    )
    
    /**
     * Record frame timing data
     */
    fun recordFrame(frameTime: Long, shouldRender: Boolean) {
        /**
         * Wall-clock milliseconds, used only for the report interval and the one-second window,
         * while frameTime is in nanoseconds.
         */
        val timestamp = System.currentTimeMillis()
        
        /**
         * The history list doubles as the lock for every mutable field, so recordFrame,
         * getCurrentMetrics and reset never see half-updated counters.
         */
        synchronized(frameHistory) {
            // Add to history
            frameHistory.add(FrameData(timestamp, frameTime, shouldRender))
            
            // Maintain history size
            if (frameHistory.size > FRAME_HISTORY_SIZE) {
                // Dropping the oldest entry keeps the list at no more than 180 frames.
                frameHistory.removeAt(0)
            }
            
            // Update counters
            frameCount++
            totalFrameTime += frameTime
            minFrameTime = minOf(minFrameTime, frameTime)
            maxFrameTime = maxOf(maxFrameTime, frameTime)
            
            // Count dropped frames (frames not to be rendered)
            if (!shouldRender) {
                // A false shouldRender counts as dropped, yet its frameTime still enters the
                // averages and the min and max.
                droppedFrames++
            }
            
            // Periodic report
            if (timestamp - lastReportTime > REPORT_INTERVAL_MS) {
                // Runs while the lock is held, so the report reads consistent state; the strict
                // comparison means more than 5000 ms must have passed since the previous report.
                generatePerformanceReport()
                lastReportTime = timestamp
            }
        }
    }
    
    /**
     * Generate comprehensive performance report
     */
    private fun generatePerformanceReport() {
        // Prevents division by zero below; when reached from recordFrame, frameCount is already at
        // least 1.
        if (frameCount == 0L) return
        
        // Calculate metrics
        val avgFrameTime = totalFrameTime / frameCount
        // Integer nanosecond math: an average of 13,888,889 ns gives 1,000,000,000 / 13,888,889 =
        // 72 fps, truncated rather than rounded.
        val avgFps = if (avgFrameTime > 0) 1_000_000_000L / avgFrameTime else 0L
        val currentTime = System.currentTimeMillis()
        val recentFrames = frameHistory.filter { 
            (currentTime - it.timestamp) < 1000 // Last second
        }
        // Recent FPS is the count of history entries stamped within the last second, so it can
        // never exceed the 180 frames kept.
        val currentFps = recentFrames.size.toDouble()
        
        // Report only once there is more than one frame in history
        if (frameHistory.size <= 1) return
        
        // Calculate frame time variance (jitter)
        val variance = calculateFrameTimeVariance()
        
        // Spread over the history window only, while the min, max and average logged below are
        // lifetime values.
        val stdDev = sqrt(variance)
        
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Comprehensive Performance Report")
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Average FPS = ${String.format("%.1f", avgFps.toDouble())}")
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Recent FPS (1s) = ${String.format("%.1f", currentFps)}")
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Average Frame Time = ${String.format("%.2f", avgFrameTime / 1_000_000.0)}ms")
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Min Frame Time = ${String.format("%.2f", minFrameTime / 1_000_000.0)}ms")
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Max Frame Time = ${String.format("%.2f", maxFrameTime / 1_000_000.0)}ms")
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Frame Time StdDev = ${String.format("%.2f", stdDev / 1_000_000.0)}ms")
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Total Frames = $frameCount")
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Dropped Frames = $droppedFrames")
        // For example, 3 dropped out of 300 frames logs 1.00%.
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Drop Rate = ${String.format("%.2f", (droppedFrames.toDouble() / frameCount) * 100)}%")
        
        // Quest-specific analysis
        if (avgFps >= QUEST_TARGET_FPS) {
            Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Quest Target Met - ${String.format("%.1f", avgFps.toDouble())}fps ≥ ${QUEST_TARGET_FPS}fps")
        } else {
            Log.w(LOG_TAG, "HDMIXR_PERFORMANCE: Quest Target NOT Met - ${String.format("%.1f", avgFps.toDouble())}fps < ${QUEST_TARGET_FPS}fps")
        }
        
        // Performance classification
        val perfClass = when {
            // Uses the same truncated average, so 70 fps counts as EXCELLENT even though the 72
            // fps target check above fails.
            avgFps >= 68 -> "EXCELLENT"
            avgFps >= 60 -> "GOOD"
            avgFps >= 45 -> "ACCEPTABLE"
            else -> "POOR"
        }
        Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Performance Class = $perfClass")
        
        // Jitter analysis
        val jitterPercentage = ((maxFrameTime - minFrameTime) / avgFrameTime.toDouble()) * 100
        // Compares the lifetime max-min spread with the average: a min of 12 ms, max of 16 ms and
        // average of 14 ms give 4/14*100 ≈ 28.6%, which is HIGH. Because min and max only widen
        // until reset, one outlier frame keeps this level raised.
        when {
            jitterPercentage < 10 -> {
                Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Jitter Level = LOW (${String.format("%.1f", jitterPercentage)}%)")
            }
            jitterPercentage < 25 -> {
                Log.w(LOG_TAG, "HDMIXR_PERFORMANCE: Jitter Level = MEDIUM (${String.format("%.1f", jitterPercentage)}%)")
            }
            else -> {
                Log.e(LOG_TAG, "HDMIXR_PERFORMANCE: Jitter Level = HIGH (${String.format("%.1f", jitterPercentage)}%)")
            }
        }
    }
    
    /**
     * Calculate frame time variance for jitter measurement
     */
    private fun calculateFrameTimeVariance(): Double {
        if (frameHistory.isEmpty()) return 0.0
        
        val frameTimes = frameHistory.map { it.frameTime }
        // Population variance divides by the count: frame times of 10 ms and 14 ms give a mean of
        // 12 ms and a variance of 4 ms², so the standard deviation is 2 ms (values here are in
        // ns²).
        val mean = frameTimes.average()
        val variance = frameHistory.map { (it.frameTime - mean) * (it.frameTime - mean) }.average()
        
        return variance
    }
    
    /**
     * Get current performance metrics
     */
    fun getCurrentMetrics(): PerformanceMetrics {
        synchronized(frameHistory) {
            // With no frames recorded, each averaged field of the snapshot comes out 0.
            val avgFrameTime = if (frameCount > 0) totalFrameTime / frameCount else 0L
            val avgFps = if (avgFrameTime > 0) 1_000_000_000L / avgFrameTime else 0L
            val recentFrames = frameHistory.filter { (System.currentTimeMillis() - it.timestamp) < 1000 }
            val currentFps = recentFrames.size.toDouble()
            
            return PerformanceMetrics(
                averageFps = avgFps.toDouble(),
                recentFps = currentFps,
                averageFrameTimeMs = avgFrameTime / 1_000_000.0,
                minFrameTimeMs = if (minFrameTime != Long.MAX_VALUE) minFrameTime / 1_000_000.0 else 0.0,
                maxFrameTimeMs = maxFrameTime / 1_000_000.0,
                totalFrames = frameCount,
                droppedFrames = droppedFrames,
                dropRatePercent = if (frameCount > 0) (droppedFrames.toDouble() / frameCount) * 100 else 0.0
            )
        }
    }
    
    /**
     * Performance metrics data class
     */
    data class PerformanceMetrics(
        val averageFps: Double,
        val recentFps: Double,
        val averageFrameTimeMs: Double,
        val minFrameTimeMs: Double,
        val maxFrameTimeMs: Double,
        val totalFrames: Long,
        val droppedFrames: Long,
        val dropRatePercent: Double
    )
    
    /**
     * Reset performance counters
     */
    fun reset() {
        synchronized(frameHistory) {
            frameHistory.clear()
            frameCount = 0L
            droppedFrames = 0L
            totalFrameTime = 0L
            minFrameTime = Long.MAX_VALUE
            maxFrameTime = 0L
            // Using the current time rather than 0 means the first report after a reset waits the
            // full five seconds.
            lastReportTime = System.currentTimeMillis()
            
            Log.i(LOG_TAG, "HDMIXR_PERFORMANCE: Performance monitor reset")
        }
    }
}
