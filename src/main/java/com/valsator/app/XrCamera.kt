package com.valsator.app

/**
 * Array fields compare by reference in the generated equals, so cameras with equal matrix contents
 * still differ.
 */
data class XrCamera(
    // ── Transform ───────────────────────────────────────────────────────────
    val position: FloatArray = floatArrayOf(0f, 0f, 0f),
    val rotationQuaternion: FloatArray = floatArrayOf(0f, 0f, 0f, 1f),

    // ── Matrices ────────────────────────────────────────────────────────────
    val viewMatrix: FloatArray = identityMatrix(),
    val projectionMatrix: FloatArray = identityMatrix(),

    // ── Projection parameters ───────────────────────────────────────────────
    val nearPlane: Float = 0.05f,
    val farPlane: Float = 100f,
    val fieldOfView: Float = 90f,
    val eyeType: EyeType = EyeType.HEAD,
) {
    companion object {
        /**
         * Returns a fresh array on each call, so default cameras never share a matrix.
         */
        fun identityMatrix(): FloatArray = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f,
        )
    }
}
