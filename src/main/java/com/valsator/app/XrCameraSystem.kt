/*
 * Builds head, left-eye and right-eye cameras on each update from the tracked head pose and the
 * session's projection data. When the native bridge loads, it supplies per-eye poses and
 * field-of-view angles; otherwise both eyes reuse the head pose and the generated matrices.
 * initialize must run before update does any work, and shutdown returns everything to defaults.
 * Each update replaces the cameras and the status with new objects, and the volatile fields let
 * other threads see the latest reference.
 */
package com.valsator.app

import android.util.Log

class XrCameraSystem(
    private val trackingManager: TrackingManager?,
    private val sessionManager: XrSessionManager?,
    private val ipdConfig: IpdConfig = IpdConfig(),
) {
    private companion object {
        private const val LOG_TAG = "ValsaTor"
    }

    /**
     * Gates update, and is volatile so that a shutdown on another thread stops the next update.
     */
    @Volatile
    private var active: Boolean = false

    private var lastTimestamp: Long = 0L

    /**
     * Replaced as a whole on each change, and returned by both update and status().
     */
    @Volatile
    private var status: XrCameraStatus = XrCameraStatus()

    /**
     * Only this class assigns the cameras, and it never mutates one in place, so a reader holding
     * an instance keeps a consistent snapshot.
     */
    @Volatile
    var headCamera: XrCamera = XrCamera(eyeType = EyeType.HEAD)
        private set

    @Volatile
    var leftEyeCamera: XrCamera = XrCamera(eyeType = EyeType.LEFT)
        private set

    @Volatile
    var rightEyeCamera: XrCamera = XrCamera(eyeType = EyeType.RIGHT)
        private set

    fun initialize(): XrCameraStatus {
        // Must be set before update runs, or update returns early and the cameras stay at their
        // defaults.
        active = true
        status = XrCameraStatus(cameraSystemActive = true)
        update()
        Log.i(LOG_TAG, "XR Camera System Initialized")
        return status
    }

    fun update(): XrCameraStatus {
        // Before initialize or after shutdown, returns the last status without touching tracking
        // or the bridge.
        if (!active) {
            return status
        }

        // A null tracking manager yields a default-constructed HeadPose.
        val headPose = trackingManager?.getHeadPose() ?: HeadPose()
        val projectionData = ProjectionMatrixGenerator.generateProjection(sessionManager)

        // A null manager makes the comparison null == true, which is false, so tracking then
        // counts as disconnected.
        val trackingOk = trackingManager?.status()?.trackingAvailable == true && headPose.poseValid

        val headPos = floatArrayOf(headPose.positionX, headPose.positionY, headPose.positionZ)
        val headRot = floatArrayOf(headPose.rotationX, headPose.rotationY, headPose.rotationZ, headPose.rotationW)

        // Without the native library both eyes take the head pose and the generated projection.
        val native = XrNativeBridge.load()
        // Wraps the head pose in the bridge's type so that both branches below give the same type.
        val headState = XrNativeBridge.NativeHeadPose(headPose.positionX, headPose.positionY, headPose.positionZ,
            headPose.rotationX, headPose.rotationY, headPose.rotationZ, headPose.rotationW, headPose.timestamp, headPose.poseValid)
        val leftEyePoseState = if (native) XrNativeBridge.getLeftEyePose() else headState
        val rightEyePoseState = if (native) XrNativeBridge.getRightEyePose() else headState

        val leftPos = floatArrayOf(leftEyePoseState.positionX, leftEyePoseState.positionY, leftEyePoseState.positionZ)
        val leftRot = floatArrayOf(leftEyePoseState.rotationX, leftEyePoseState.rotationY, leftEyePoseState.rotationZ, leftEyePoseState.rotationW)

        val rightPos = floatArrayOf(rightEyePoseState.positionX, rightEyePoseState.positionY, rightEyePoseState.positionZ)
        val rightRot = floatArrayOf(rightEyePoseState.rotationX, rightEyePoseState.rotationY, rightEyePoseState.rotationZ, rightEyePoseState.rotationW)

        val near = projectionData.nearPlane
        val far = projectionData.farPlane

        // Native angles are only queried when the library loaded; null selects the generated
        // matrices.
        val leftFov = if (native) XrNativeBridge.getLeftEyeFov() else null
        val rightFov = if (native) XrNativeBridge.getRightEyeFov() else null

        // Needs exactly four angles, ordered left, right, up, down; for example, a three-element
        // array falls back to projectionData.leftProjectionMatrix.
        val leftProjection = if (leftFov != null && leftFov.size == 4) {
            ProjectionMatrixGenerator.projectionFromOpenXrFov(
                angleLeft = leftFov[0],
                angleRight = leftFov[1],
                angleUp = leftFov[2],
                angleDown = leftFov[3],
                nearPlane = near,
                farPlane = far,
            )
        } else {
            projectionData.leftProjectionMatrix
        }

        val rightProjection = if (rightFov != null && rightFov.size == 4) {
            ProjectionMatrixGenerator.projectionFromOpenXrFov(
                angleLeft = rightFov[0],
                angleRight = rightFov[1],
                angleUp = rightFov[2],
                angleDown = rightFov[3],
                nearPlane = near,
                farPlane = far,
            )
        } else {
            projectionData.rightProjectionMatrix
        }

        headCamera = XrCamera(
            position = headPos,
            rotationQuaternion = headRot,
            viewMatrix = ViewMatrixGenerator.generateViewMatrix(headPos, headRot),
            projectionMatrix = leftProjection.copyOf(),
            nearPlane = projectionData.nearPlane,
            farPlane = projectionData.farPlane,
            fieldOfView = projectionData.leftFieldOfView,
            eyeType = EyeType.HEAD,
        )

        leftEyeCamera = XrCamera(
            position = leftPos,
            rotationQuaternion = leftRot.copyOf(4),
            viewMatrix = ViewMatrixGenerator.generateViewMatrix(leftPos, leftRot),
            projectionMatrix = leftProjection,
            nearPlane = projectionData.nearPlane,
            farPlane = projectionData.farPlane,
            fieldOfView = projectionData.leftFieldOfView,
            eyeType = EyeType.LEFT,
        )

        rightEyeCamera = XrCamera(
            position = rightPos,
            rotationQuaternion = rightRot.copyOf(4),
            viewMatrix = ViewMatrixGenerator.generateViewMatrix(rightPos, rightRot),
            projectionMatrix = rightProjection,
            nearPlane = projectionData.nearPlane,
            farPlane = projectionData.farPlane,
            fieldOfView = projectionData.rightFieldOfView,
            eyeType = EyeType.RIGHT,
        )

        // Eyes and projection are marked ready on every active update; only the tracking flag
        // depends on the pose check.
        status = XrCameraStatus(
            cameraSystemActive = true,
            leftEyeReady = true,
            rightEyeReady = true,
            projectionReady = true,
            trackingConnected = trackingOk,
            runtimeProjectionActive = projectionData.runtimeProjectionActive,
        )
        return status
    }

    fun status(): XrCameraStatus = status

    fun shutdown() {
        // Cleared first, so any later update returns the reset status below.
        active = false
        status = XrCameraStatus()
        headCamera = XrCamera(eyeType = EyeType.HEAD)
        leftEyeCamera = XrCamera(eyeType = EyeType.LEFT)
        rightEyeCamera = XrCamera(eyeType = EyeType.RIGHT)
        Log.i(LOG_TAG, "XrCameraSystem: shutdown")
    }
}
