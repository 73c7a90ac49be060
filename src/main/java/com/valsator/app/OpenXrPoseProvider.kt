/*
 * Adapts native head tracking to the PoseProvider interface. initialize checks the session
 * manager's runtime and session status before asking XrNativeBridge to start tracking. Each update
 * copies the native pose for a frame time into a new HeadPose, and getHeadPose returns the latest
 * one. update does nothing until initialize succeeds.
 */
package com.valsator.app

import android.util.Log

/**
 * OpenXR-backed pose provider.
 *
 * Poses come from XrNativeBridge; consumers should check poseValid before
 * using the quaternion.
 */
class OpenXrPoseProvider(
    private val sessionManager: XrSessionManager
) : PoseProvider {

    companion object {
        private const val LOG_TAG = "ValsaTor"
    }

    @Volatile
    private var initialized = false

    @Volatile
    private var headPose: HeadPose = HeadPose()

    override fun initialize(): Boolean {
        val status = sessionManager.currentStatus()
        // Native tracking is started only when both the runtime and the session exist.
        if (!status.runtimeAvailable || !status.sessionCreated) {
            Log.e(LOG_TAG, "OpenXrPoseProvider: cannot initialize tracking; runtime/session unavailable")
            return false
        }

        initialized = XrNativeBridge.initializeTracking()
        if (initialized) {
            Log.i(LOG_TAG, "XR Runtime Active: ${status.runtimeName}")
            Log.i(LOG_TAG, "Tracking Provider Selected: OpenXrPoseProvider")
            Log.i(LOG_TAG, "Reference Space Created: LOCAL + VIEW")
            Log.i(LOG_TAG, "Head Tracking Active")
        }
        return initialized
    }

    override fun update(frameTimeNanos: Long) {
        if (!initialized) return
        val pose = XrNativeBridge.locateHeadPose(frameTimeNanos)
        // Assigning a freshly built object to the volatile field lets readers on other threads see
        // the whole pose from one update.
        headPose = HeadPose(
            positionX = pose.positionX,
            positionY = pose.positionY,
            positionZ = pose.positionZ,
            rotationX = pose.rotationX,
            rotationY = pose.rotationY,
            rotationZ = pose.rotationZ,
            rotationW = pose.rotationW,
            timestamp = pose.timestamp,
            poseValid = pose.poseValid
        )
    }

    override fun getHeadPose(): HeadPose = headPose

    /**
     * This is true only after a successful initialize and while the latest update reported a valid
     * pose.
     */
    override fun isTrackingAvailable(): Boolean = initialized && headPose.poseValid

    override fun shutdown() {
        if (initialized) {
            XrNativeBridge.shutdownTracking()
        }
        // The flag is cleared even when tracking never started, so update stays a no-op until
        // initialize succeeds again.
        initialized = false
        headPose = HeadPose()
        Log.i(LOG_TAG, "OpenXrPoseProvider: shutdown")
    }
}
