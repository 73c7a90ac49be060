package com.valsator.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

// Default brightness (full)
private const val DEFAULT_BRIGHTNESS = 1.0f

// Preferences file name for the brightness setting
private const val PREFS_NAME = "passthrough_brightness"

// Preferences key for storing brightness value
private const val BRIGHTNESS_KEY = "brightness_value"

private const val LOG_TAG = "ValsaTor"

/**
 * Manager for passthrough brightness control in the passthrough cinema environment.
 * Stores the brightness level and pushes it to the compositor.
 */
class PassthroughBrightnessManager(private val context: Context) {
    
    private val preferences: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * Listener for brightness changes.
     */
    interface BrightnessChangeListener {
        fun onBrightnessChanged(newBrightness: Float)
    }
    
    private var currentBrightness = DEFAULT_BRIGHTNESS
    private val listeners = mutableListOf<BrightnessChangeListener>()
    
    init {
        // Load saved brightness setting
        currentBrightness = preferences.getFloat(BRIGHTNESS_KEY, DEFAULT_BRIGHTNESS)
        Log.d(LOG_TAG, "PassthroughBrightnessManager: Initialized with brightness $currentBrightness")
    }
    
    /**
     * Get current brightness value (0.0 to 1.0)
     */
    fun getBrightness(): Float {
        return currentBrightness
    }

    /** Pushes the restored preference into the compositor filter. */
    fun applyToCompositor() {
        // If the native library fails to load, the value is not sent and no error is reported.
        if (XrNativeBridge.load()) XrNativeBridge.setPassthroughBrightness(currentBrightness)
    }
    
    /**
     * Set brightness value, clamped to the valid range
     * @param brightness Value between 0.0 (completely dark) and 1.0 (full brightness)
     */
    fun setBrightness(brightness: Float) {
        val clampedBrightness = brightness.coerceIn(0f, 1f)
        
        // Equal values do nothing: no write, no native call, no listeners. At 1.0,
        // adjustBrightness(0.1) clamps to 1.0 and stops here.
        if (currentBrightness != clampedBrightness) {
            currentBrightness = clampedBrightness
            
            // Save to preferences
            preferences.edit()
                .putFloat(BRIGHTNESS_KEY, currentBrightness)
                .apply()
            
            // Push to the native compositor.
            if (XrNativeBridge.load()) XrNativeBridge.setPassthroughBrightness(currentBrightness)

            // Notify listeners
            notifyBrightnessChanged()
            
            Log.d(LOG_TAG, "PassthroughBrightnessManager: Brightness set to $currentBrightness")
        }
    }
    
    /**
     * Get brightness as a percentage string (0% to 100%)
     */
    fun getBrightnessPercentage(): String {
        // Truncates rather than rounds, so 0.999 shows "99%".
        return "${(currentBrightness * 100).toInt()}%"
    }
    
    /**
     * Adjust brightness by the given amount
     * @param delta Amount to add to the current brightness
     */
    fun adjustBrightness(delta: Float) {
        setBrightness(currentBrightness + delta)
    }
    
    /**
     * Set brightness to maximum (1.0)
     */
    fun setMaximumBrightness() {
        setBrightness(1.0f)
    }
    
    /**
     * Set brightness to minimum (0.0)
     */
    fun setMinimumBrightness() {
        setBrightness(0.0f)
    }
    
    /**
     * Check if current brightness is at minimum (cinema mode)
     */
    fun isCinemaMode(): Boolean {
        // Only exactly zero counts, so 0.01 is not cinema mode.
        return currentBrightness == 0.0f
    }
    
    /**
     * Add a listener for brightness changes
     */
    fun addListener(listener: BrightnessChangeListener) {
        // Duplicates are allowed. A listener added twice is notified twice, and each remove drops
        // one entry.
        listeners.add(listener)
    }
    
    /**
     * Remove a brightness change listener
     */
    fun removeListener(listener: BrightnessChangeListener) {
        listeners.remove(listener)
    }
    
    /**
     * Get brightness multiplier for shader effects
     */
    fun getBrightnessMultiplier(): Float {
        return currentBrightness
    }
    
    /**
     * Notify all listeners of brightness change
     */
    private fun notifyBrightnessChanged() {
        for (listener in listeners) {
            // One failing listener is logged and the rest are still notified.
            try {
                listener.onBrightnessChanged(currentBrightness)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Error notifying brightness listener: ${e.message}")
            }
        }
    }
    
    companion object {
        /**
         * Convert percentage (0-100) to brightness value (0.0-1.0)
         */
        fun percentageToBrightness(percentage: Int): Float {
            // Out-of-range input is clamped, e.g. 150 -> 1.0 and -5 -> 0.0.
            return percentage.coerceIn(0, 100) / 100f
        }
        
        /**
         * Convert brightness value (0.0-1.0) to percentage (0-100)
         */
        fun brightnessToPercentage(brightness: Float): Int {
            // Unlike percentageToBrightness, there is no clamp here. 0.456 -> 45 and 1.5 -> 150,
            // truncated.
            return (brightness * 100).toInt()
        }
    }
}
