/*
 * Widens each glTF vertex from 8 to 10 floats by appending a second UV pair, then subdivides the
 * triangles through CinemaLightingMesh.refine unless the material counts as emissive. Optionally,
 * it also reorders the indices through SeatIndexOrder.optimise.
 */
package com.valsator.app

/**
 * Triangle subdivision and lighting UVs for room meshes.
 */
object CinemaRoomMesh {
    /**
     * Lower-cased substring tests, so any name containing "star" matches, including "Starfield" or
     * "Mustard".
     */
    fun isEmissive(name: String): Boolean {
        val n = name.lowercase()
        return n.contains("starfield") || n.contains("star") || n.contains("sconce") ||
            n.contains("exitsign") || n.contains("steplight") || n.contains("aislestrip") ||
            n.contains("purpleled") || n.contains("ceilingdownlight")
    }

    fun prepare(
        m: ControllerGltf.Model,
        optimise: Boolean = false
    ): CinemaLightingMesh.Mesh {
        // Integer division drops a trailing partial vertex: a 20-float input yields two 10-float
        // vertices.
        val v10 = FloatArray(m.vertices.size / 8 * 10)
        val uv1 = m.uv1
        repeat(m.vertices.size / 8) { i ->
            m.vertices.copyInto(v10, i * 10, i * 8, i * 8 + 8)
            val uvIndex = i * 2
            // Fall back to the primary UVs where no complete second UV pair exists.
            v10[i * 10 + 8] = if (uv1 != null && uvIndex + 1 < uv1.size) uv1[uvIndex] else m.vertices[i * 8 + 6]
            v10[i * 10 + 9] = uv1?.getOrNull(uvIndex + 1) ?: m.vertices[i * 8 + 7]
        }
        // Emissive surfaces keep their original triangles unrefined.
        val refined = if (isEmissive(m.materialName)) {
            CinemaLightingMesh.Mesh(v10, m.indices)
        } else {
            CinemaLightingMesh.refine(v10, m.indices)
        }
        return if (optimise) {
            // The vertex count passed on is derived from CinemaLightingMesh.STRIDE, so it depends
            // on refine's output layout.
            CinemaLightingMesh.Mesh(
                refined.vertices,
                SeatIndexOrder.optimise(refined.indices, refined.vertices.size / CinemaLightingMesh.STRIDE)
            )
        } else {
            refined
        }
    }
}
