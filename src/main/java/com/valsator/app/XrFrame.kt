package com.valsator.app

/**
 * Per-frame data structure
 */
data class XrFrame(
    val predictedDisplayTimeNanos: Long = 0L,
    val frameIndex: Long = 0L,
    val shouldRender: Boolean = false,
    val leftEyeData: XrEyeRenderData = XrEyeRenderData(EyeType.LEFT),
    val rightEyeData: XrEyeRenderData = XrEyeRenderData(EyeType.RIGHT),
    val passthroughPlaceholder: Boolean = false
)
