package com.valsator.app

/** Screen size, half size, aspect ratio and scale. */
data class ScreenBounds(
    val width: Float,
    val height: Float,
    val halfWidth: Float,
    val halfHeight: Float,
    val aspect: Float,
    val scale: Float,
)
