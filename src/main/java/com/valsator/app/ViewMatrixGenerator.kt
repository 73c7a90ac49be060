package com.valsator.app

/**
 * View Matrix Generator
 * 
 * Constructs view matrices from quaternion rotations and world-space positions.
 */
object ViewMatrixGenerator {
    
    /**
     * Generate view matrix from quaternion rotation and position
     * 
     * @param position World-space position (x, y, z)
     * @param rotationQuaternion 4-element quaternion (x, y, z, w)
     * @return 16-element view matrix (column-major for OpenGL)
     */
    fun generateViewMatrix(
        position: FloatArray,
        rotationQuaternion: FloatArray
    ): FloatArray {
        // Builds the camera's own pose (rotation in the upper 3x3, position in column 3) and
        // inverts it, so the result maps world space into camera space.
        val viewMatrix = FloatArray(16)
        val rotationMatrix = quaternionToMatrix(rotationQuaternion)
        
        System.arraycopy(rotationMatrix, 0, viewMatrix, 0, rotationMatrix.size)
        // Indices 12 to 14 form the translation column in column-major layout; missing position
        // components count as 0.
        viewMatrix[12] = position.getOrElse(0) { 0f }
        viewMatrix[13] = position.getOrElse(1) { 0f }
        viewMatrix[14] = position.getOrElse(2) { 0f }
        
        val inverseMatrix = FloatArray(16)
        // The rotation part is normalized, so this pose always has determinant 1 and can be
        // inverted.
        android.opengl.Matrix.invertM(inverseMatrix, 0, viewMatrix, 0)
        return inverseMatrix
    }
    
    /**
     * Apply local offset in head space by rotating it into world space.
     *
     * @param position World-space eye/head position (x, y, z)
     * @param rotationQuaternion 4-element quaternion (x, y, z, w)
     * @param localOffset Offset in head-local space (x, y, z)
     * @return World-space offset position
     */
    fun offsetPositionByHeadSpace(
        position: FloatArray,
        rotationQuaternion: FloatArray,
        localOffset: FloatArray
    ): FloatArray {
        val rotationMatrix = quaternionToMatrix(rotationQuaternion)
        
        val offsetX = localOffset.getOrElse(0) { 0f }
        val offsetY = localOffset.getOrElse(1) { 0f }
        val offsetZ = localOffset.getOrElse(2) { 0f }
        
        // Columns 0, 1 and 2 of the rotation matrix are the head's local axes in world space.
        // Example: identity rotation, position (1, 2, 3), offset (0, 0, -1) gives (1, 2, 2).
        return floatArrayOf(
            position.getOrElse(0) { 0f } + rotationMatrix[0] * offsetX + rotationMatrix[4] * offsetY + rotationMatrix[8] * offsetZ,
            position.getOrElse(1) { 0f } + rotationMatrix[1] * offsetX + rotationMatrix[5] * offsetY + rotationMatrix[9] * offsetZ,
            position.getOrElse(2) { 0f } + rotationMatrix[2] * offsetX + rotationMatrix[6] * offsetY + rotationMatrix[10] * offsetZ
        )
    }

    /**
     * Convert quaternion to rotation matrix (column-major for OpenGL)
     */
    private fun quaternionToMatrix(quaternion: FloatArray): FloatArray {
        val x = quaternion.getOrElse(0) { 0f }
        val y = quaternion.getOrElse(1) { 0f }
        val z = quaternion.getOrElse(2) { 0f }
        // Missing w defaults to 1, so an empty array gives the identity rotation.
        val w = quaternion.getOrElse(3) { 1f }
        
        // Normalize quaternion
        val length = Math.sqrt((x*x + y*y + z*z + w*w).toDouble()).toFloat()
        // Dividing by length keeps non-unit input a pure rotation, e.g. (0, 0, 0, 2) becomes (0,
        // 0, 0, 1). A zero-length quaternion falls back to identity.
        val nx = if (length > 0) x / length else 0f
        val ny = if (length > 0) y / length else 0f
        val nz = if (length > 0) z / length else 0f
        val nw = if (length > 0) w / length else 1f
        
        val xx = nx * nx
        val yy = ny * ny
        val zz = nz * nz
        val xy = nx * ny
        val xz = nx * nz
        val yz = ny * nz
        val wx = nw * nx
        val wy = nw * ny
        val wz = nw * nz
        
        // Column-major order for OpenGL
        return floatArrayOf(
            1f - 2f * (yy + zz), 2f * (xy + wz), 2f * (xz - wy), 0f,
            2f * (xy - wz), 1f - 2f * (xx + zz), 2f * (yz + wx), 0f,
            2f * (xz + wy), 2f * (yz - wx), 1f - 2f * (xx + yy), 0f,
            0f, 0f, 0f, 1f
        )
    }
}
