/*
 * Builds per-eye projection matrices, preferring the ones the runtime reports and otherwise
 * falling back to a fixed symmetric perspective. generateProjection checks the session manager's
 * status and asks the native bridge for view projections only when a session exists and the
 * library loads. If any of these steps fails, it returns the fallback instead. The remaining
 * helpers turn per-side view angles into a frustum matrix or into a single field-of-view figure in
 * degrees.
 */
package com.valsator.app

import android.opengl.Matrix
import kotlin.math.abs
import kotlin.math.max

object ProjectionMatrixGenerator {
    data class ProjectionResult(
        val leftProjectionMatrix: FloatArray,
        val rightProjectionMatrix: FloatArray,
        val nearPlane: Float,
        val farPlane: Float,
        val leftFieldOfView: Float,
        val rightFieldOfView: Float,
        val runtimeProjectionActive: Boolean,
    )

    const val FALLBACK_FOV_DEGREES = 90f
    const val FALLBACK_NEAR_PLANE = 0.05f
    const val FALLBACK_FAR_PLANE = 100f

    private const val LOG_TAG = "ValsaTor"
    private const val RAD_TO_DEG = 57.29578f

    fun generateProjection(
        sessionManager: XrSessionManager?,
        nearPlane: Float = FALLBACK_NEAR_PLANE,
        farPlane: Float = FALLBACK_FAR_PLANE,
    ): ProjectionResult {
        val status = sessionManager?.currentStatus()
        // All three conditions must hold before the native call; a null manager makes status null,
        // so the comparison with true fails and control drops to the fallback.
        if (status?.runtimeAvailable == true && status.sessionCreated && XrNativeBridge.load()) {
            val projection = XrNativeBridge.locateViewProjections(
                System.nanoTime(),
                nearPlane,
                farPlane,
            )
            // An invalid projection is not returned; it also falls through to the fallback path.
            if (projection.projectionValid) {
                return ProjectionResult(
                    leftProjectionMatrix = projection.leftProjectionMatrix,
                    rightProjectionMatrix = projection.rightProjectionMatrix,
                    nearPlane = nearPlane,
                    farPlane = farPlane,
                    leftFieldOfView = projection.leftFieldOfView,
                    rightFieldOfView = projection.rightFieldOfView,
                    runtimeProjectionActive = true,
                )
            }
        }

        val fallback = perspectiveFromVerticalFov(FALLBACK_FOV_DEGREES, nearPlane, farPlane)
        return ProjectionResult(
            leftProjectionMatrix = fallback,
            rightProjectionMatrix = fallback.copyOf(),
            nearPlane = nearPlane,
            farPlane = farPlane,
            leftFieldOfView = FALLBACK_FOV_DEGREES,
            rightFieldOfView = FALLBACK_FOV_DEGREES,
            runtimeProjectionActive = false,
        )
    }

    /**
     * Uses an aspect ratio of 1, so the horizontal and vertical extents are equal.
     */
    private fun perspectiveFromVerticalFov(
        verticalFovDegrees: Float,
        nearPlane: Float,
        farPlane: Float,
    ): FloatArray {
        val matrix = FloatArray(16)
        Matrix.perspectiveM(matrix, 0, verticalFovDegrees, 1f, nearPlane, farPlane)
        return matrix
    }

    fun projectionFromOpenXrFov(
        angleLeft: Float,
        angleRight: Float,
        angleUp: Float,
        angleDown: Float,
        nearPlane: Float,
        farPlane: Float,
    ): FloatArray {
        val tanLeft = kotlin.math.tan(angleLeft)
        val tanRight = kotlin.math.tan(angleRight)
        val tanUp = kotlin.math.tan(angleUp)
        val tanDown = kotlin.math.tan(angleDown)

        // Each angle's tangent is scaled by the near distance to get that edge's frustum extent on
        // the near plane, e.g. angleLeft -0.785 rad gives tan ≈ -1 and, with near 0.05,
        // frustumLeft ≈ -0.05.
        val frustumLeft = nearPlane * tanLeft
        val frustumRight = nearPlane * tanRight
        val frustumBottom = nearPlane * tanDown
        val frustumTop = nearPlane * tanUp

        val matrix = FloatArray(16)
        Matrix.frustumM(matrix, 0, frustumLeft, frustumRight, frustumBottom, frustumTop, nearPlane, farPlane)
        return matrix
    }

    fun fieldOfViewDegrees(
        angleLeft: Float,
        angleRight: Float,
        angleUp: Float,
        angleDown: Float,
    ): Float {
        val horizontal = abs(angleLeft) + abs(angleRight)
        val vertical = abs(angleUp) + abs(angleDown)
        // Returns the wider of the two spans, e.g. left -0.8, right 0.8, up 0.7, down -0.9 gives
        // 1.6 rad both ways, ≈ 91.7 degrees.
        return max(horizontal, vertical) * RAD_TO_DEG
    }
}
