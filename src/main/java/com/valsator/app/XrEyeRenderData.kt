package com.valsator.app

/**
 * Render data for single eye
 */
data class XrEyeRenderData(
    val eyeType: EyeType = EyeType.LEFT,
    val viewMatrix: FloatArray = XrCamera.identityMatrix(),
    val projectionMatrix: FloatArray = XrCamera.identityMatrix(),
    val viewportX: Int = 0,
    val viewportY: Int = 0,
    val viewportWidth: Int = 0,
    val viewportHeight: Int = 0,
    val framebufferId: Int = 0
)
