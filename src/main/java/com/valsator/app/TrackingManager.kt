/*
 * Chooses a head-pose source at initialize() and republishes its pose as TrackingStatus and
 * XrViewData on each update(). OpenXrPoseProvider is picked only when the runtime is enabled and
 * the session manager reports an available runtime with a created session; otherwise
 * EmulatorPoseProvider is used. Before initialize() and after shutdown() there is no provider, so
 * update() returns the stored status unchanged and getHeadPose() returns a default HeadPose.
 */
package com.valsator.app

import android.util.Log

class TrackingManager(
    private val runtimeStatus: XRPlatform.RuntimeStatus,
    private val sessionManager: XrSessionManager?
) {
    private var provider: PoseProvider? = null
    var providerType = "None"
        private set

    /**
     * Volatile so threads reading status() or viewData see the most recently assigned snapshot.
     */
    @Volatile
    private var status = TrackingStatus()

    @Volatile
    var viewData = XrViewData()
        private set

    fun initialize(): TrackingStatus {
        val current = sessionManager?.currentStatus()
        provider = if (runtimeStatus.enabled && sessionManager != null && current?.runtimeAvailable == true && current.sessionCreated) {
            providerType = "OpenXrPoseProvider"
            OpenXrPoseProvider(sessionManager)
        } else {
            providerType = "EmulatorPoseProvider"
            EmulatorPoseProvider()
        }

        val ok = provider!!.initialize()
        val pose = provider?.getHeadPose() ?: HeadPose()
        // trackingAvailable needs both a successful initialize() and the provider reporting
        // tracking; runtimeName becomes "Emulator" whenever no session status exists.
        status = TrackingStatus(
            trackingAvailable = ok && provider?.isTrackingAvailable() == true,
            providerType = providerType,
            runtimeName = current?.runtimeName ?: "Emulator",
            lastTrackingUpdate = pose.timestamp,
            poseValid = pose.poseValid
        )
        viewData = XrViewData(headPose = pose, timestamp = pose.timestamp)
        
        Log.i(LOG_TAG, "Tracking Provider Selected: $providerType")
        Log.i(LOG_TAG, "Tracking State: $status")
        
        return status
    }

    fun update(frameTimeNanos: Long): TrackingStatus {
        val p = provider ?: return status
        p.update(frameTimeNanos)
        val pose = p.getHeadPose()
        // copy() keeps providerType and runtimeName from initialize(); only the per-frame tracking
        // fields change.
        status = status.copy(
            trackingAvailable = p.isTrackingAvailable(),
            lastTrackingUpdate = pose.timestamp,
            poseValid = pose.poseValid
        )
        viewData = XrViewData(headPose = pose, timestamp = pose.timestamp)
        return status
    }

    fun getHeadPose(): HeadPose {
        return provider?.getHeadPose() ?: HeadPose()
    }

    fun status(): TrackingStatus {
        return status
    }

    fun shutdown() {
        provider?.shutdown()
        provider = null
        providerType = "None"
        status = TrackingStatus()
        viewData = XrViewData()
        Log.i(LOG_TAG, "TrackingManager: shutdown")
    }

    companion object {
        private const val LOG_TAG = "ValsaTor"
    }
}
