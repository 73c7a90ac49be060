package com.valsator.app

/**
 * Interface for pose providers (head tracking systems)
 */
interface PoseProvider {

    /**
     * Initialize the pose provider
     * @return true if initialization successful
     */
    fun initialize(): Boolean

    /**
     * Shutdown the pose provider and release resources
     */
    fun shutdown()

    /**
     * Update pose tracking with a new frame
     *
     * @param frameTimeNanos Frame timestamp in nanoseconds
     */
    fun update(frameTimeNanos: Long)

    /**
     * Get the current head pose
     * @return HeadPose containing current position and orientation
     */
    fun getHeadPose(): HeadPose

    /**
     * Check if tracking is currently available
     * @return true if tracking is active and reliable
     */
    fun isTrackingAvailable(): Boolean
}
