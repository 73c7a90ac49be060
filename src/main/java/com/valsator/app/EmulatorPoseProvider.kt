/*
 * Produces a synthetic head pose for emulators: each update after initialize replaces the pose
 * with one computed only from the frame time, and getHeadPose returns the latest. Position drifts
 * sinusoidally by up to 2.5 cm on X and Z and 0.875 cm on Y, while yaw swings by up to 0.08 rad.
 * Fields are volatile so another thread can read the pose; update does nothing before initialize
 * or after shutdown.
 */
package com.valsator.app

import android.util.Log
import kotlin.math.cos
import kotlin.math.sin

/**
 * Fallback provider for emulators. It generates a stable low-amplitude
 * position and yaw motion derived from the frame time.
 */
class EmulatorPoseProvider : PoseProvider {
    @Volatile
    private var initialized = false

    /**
     * Reported as valid even before initialize runs.
     */
    @Volatile
    private var headPose = HeadPose(poseValid = true)

    override fun initialize(): Boolean {
        initialized = true
        headPose = HeadPose(timestamp = System.nanoTime(), poseValid = true)
        Log.i(LOG_TAG, "Tracking Provider Selected: EmulatorPoseProvider")
        Log.i(LOG_TAG, "Head Tracking Active: emulator fallback")
        return true
    }

    override fun update(frameTimeNanos: Long) {
        if (!initialized) return

        headPose = simulatedPose(frameTimeNanos)
        Log.d(
            LOG_TAG,
            "Pose Updated: provider=EmulatorPoseProvider " +
                "position=(${headPose.positionX}, ${headPose.positionY}, ${headPose.positionZ}) " +
                "rotation=(${headPose.rotationX}, ${headPose.rotationY}, " +
                "${headPose.rotationZ}, ${headPose.rotationW})"
        )
    }

    override fun getHeadPose(): HeadPose = headPose

    override fun isTrackingAvailable(): Boolean = initialized

    override fun shutdown() {
        initialized = false
        // The replacement is a default HeadPose.
        headPose = HeadPose()
        Log.i(LOG_TAG, "EmulatorPoseProvider: shutdown")
    }

    private fun simulatedPose(frameTimeNanos: Long): HeadPose {
        // The same frame time always yields the same pose.
        val elapsedSeconds = frameTimeNanos / 1_000_000_000f
        // Peaks at ±0.08 rad, about 4.6°, with a period of 2π / 0.75 ≈ 8.4 s.
        val yaw = sin(elapsedSeconds * 0.75f) * YAW_AMPLITUDE_RADIANS
        return HeadPose(
            positionX = sin(elapsedSeconds * 0.45f) * POSITION_DRIFT_METERS,
            positionY = sin(elapsedSeconds * 0.31f) * POSITION_DRIFT_METERS * 0.35f,
            positionZ = cos(elapsedSeconds * 0.37f) * POSITION_DRIFT_METERS,
            rotationX = 0f,
            rotationY = sin(yaw * 0.5f),
            rotationZ = 0f,
            rotationW = cos(yaw * 0.5f),
            timestamp = frameTimeNanos,
            poseValid = true
        )
    }

    private companion object {
        private const val LOG_TAG = "ValsaTor"
        private const val YAW_AMPLITUDE_RADIANS = 0.08f
        private const val POSITION_DRIFT_METERS = 0.025f
    }
}
