package com.valsator.app

/**
 * One head-pose sample: a position, a unit-quaternion rotation, a timestamp
 * and whether the pose is valid.
 */
data class HeadPose(
    val positionX: Float = 0f,
    val positionY: Float = 0f,
    val positionZ: Float = 0f,
    val rotationX: Float = 0f,
    val rotationY: Float = 0f,
    val rotationZ: Float = 0f,
    val rotationW: Float = 1f, // identity quaternion
    val timestamp: Long = 0L,
    val poseValid: Boolean = false
)
