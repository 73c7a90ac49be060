/*
 * Holds one camera's state as plain values: position, an x, y, z, w rotation quaternion, 4x4 view
 * and projection matrices, clip planes, field of view and eye. Unset parameters take the fallback
 * values from ProjectionMatrixGenerator, so a default camera has identity matrices.
 */
package com.valsator.app

data class XrCamera(
    // ── Transform ───────────────────────────────────────────────────────────
    val position: FloatArray = floatArrayOf(0f, 0f, 0f),
    val rotationQuaternion: FloatArray = floatArrayOf(0f, 0f, 0f, 1f),

    // ── Matrices ────────────────────────────────────────────────────────────
    val viewMatrix: FloatArray = identityMatrix(),
    val projectionMatrix: FloatArray = identityMatrix(),

    // ── Projection parameters ───────────────────────────────────────────────
    val nearPlane: Float = ProjectionMatrixGenerator.FALLBACK_NEAR_PLANE,
    val farPlane: Float = ProjectionMatrixGenerator.FALLBACK_FAR_PLANE,
    val fieldOfView: Float = ProjectionMatrixGenerator.FALLBACK_FOV_DEGREES,
    val eyeType: EyeType = EyeType.HEAD,
) {
    companion object {
        /**
         * Returns a new array on each call, so no two default cameras share one matrix; it reads
         * the same in row-major and column-major order.
         */
        fun identityMatrix(): FloatArray = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f,
        )
    }
}
