/*
 * Readiness flags for the camera system; every flag defaults to false, so a fresh instance means
 * inactive.
 */
package com.valsator.app

data class XrCameraStatus(
    val cameraSystemActive: Boolean = false,
    val leftEyeReady: Boolean = false,
    val rightEyeReady: Boolean = false,
    val projectionReady: Boolean = false,
    val trackingConnected: Boolean = false,
    val runtimeProjectionActive: Boolean = false,
)
