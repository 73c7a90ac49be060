/*
 * Subdivides a triangle mesh until no edge is longer than maxEdge, and repairs zero-length normals
 * first. Each vertex is STRIDE floats, with position in slots 0–2 and a normal-like vector in 3–5.
 * refine returns its inputs unchanged when every normal is non-zero and every edge already fits.
 * Otherwise it copies the vertices and adds face normals to the degenerate ones. It then bisects
 * each triangle's longest edge recursively, reusing midpoints shared by neighbouring faces.
 */
package com.valsator.app

object CinemaLightingMesh {
    const val STRIDE = 10

    data class Mesh(val vertices: FloatArray, val indices: IntArray)

    fun refine(vertices: FloatArray, indices: IntArray, maxEdge: Float = 0.75f): Mesh {
        /**
         * Throws IllegalArgumentException on a partial vertex, an incomplete triangle, a
         * non-positive limit or an out-of-range index.
         */
        require(vertices.size % STRIDE == 0 && indices.size % 3 == 0 && maxEdge > 0f)
        val vertexCount = vertices.size / STRIDE
        require(indices.all { it in 0 until vertexCount })

        val limitSq = maxEdge * maxEdge
        val clean = vertices.indices.step(STRIDE).all {
            vertices[it + 3] * vertices[it + 3] + vertices[it + 4] * vertices[it + 4] + vertices[it + 5] * vertices[it + 5] >= 1e-12f
        } && indices.indices.step(3).all { face ->
            (0 until 3).all { edge ->
                val a = indices[face + edge] * STRIDE
                val b = indices[face + (edge + 1) % 3] * STRIDE
                val dx = vertices[a] - vertices[b]
                val dy = vertices[a + 1] - vertices[b + 1]
                val dz = vertices[a + 2] - vertices[b + 2]
                dx * dx + dy * dy + dz * dz <= limitSq
            }
        }
        if (clean) return Mesh(vertices, indices)

        val output = ArrayList<FloatArray>(vertices.size / STRIDE)
        vertices.indices.step(STRIDE).forEach { output += vertices.copyOfRange(it, it + STRIDE) }
        require(indices.all { it in output.indices })

        /**
         * Flags come from the original normals, so only vertices that started at zero length
         * receive face normals. The sums are left unnormalised and weighted by face area, since
         * the cross product's length is twice the area.
         */
        val degenerate = BooleanArray(output.size) {
            output[it][3] * output[it][3] + output[it][4] * output[it][4] + output[it][5] * output[it][5] < 1e-12f
        }
        indices.indices.step(3).forEach { face ->
            val a = output[indices[face]]
            val b = output[indices[face + 1]]
            val c = output[indices[face + 2]]
            val ux = b[0] - a[0]; val uy = b[1] - a[1]; val uz = b[2] - a[2]
            val vx = c[0] - a[0]; val vy = c[1] - a[1]; val vz = c[2] - a[2]
            val nx = uy * vz - uz * vy
            val ny = uz * vx - ux * vz
            val nz = ux * vy - uy * vx
            for (index in face..face + 2) {
                val vertex = indices[index]
                if (degenerate[vertex]) {
                    output[vertex][3] += nx; output[vertex][4] += ny; output[vertex][5] += nz
                }
            }
        }

        val outputIndices = ArrayList<Int>(indices.size)
        val midpoints = HashMap<Long, Int>()
        /**
         * Subdivision adds at most 100,000 vertices. Once that many exist, the remaining triangles
         * are emitted without being split.
         */
        val vertexLimit = vertices.size / STRIDE + 100_000

        fun lengthSquared(a: Int, b: Int): Float {
            val pa = output[a]; val pb = output[b]
            val dx = pa[0] - pb[0]; val dy = pa[1] - pb[1]; val dz = pa[2] - pb[2]
            return dx * dx + dy * dy + dz * dz
        }

        fun midpoint(a: Int, b: Int): Int {
            // The key is order-independent: (5,2) and (2,5) both pack to 2 shl 32 or 5, so
            // adjacent faces share one midpoint. Indices are non-negative, so there is no
            // sign-extension.
            val key = (minOf(a, b).toLong() shl 32) or maxOf(a, b).toLong()
            return midpoints.getOrPut(key) {
                val pa = output[a]; val pb = output[b]
                // All ten floats are averaged, including the normal, which is not renormalised.
                output += FloatArray(STRIDE) { (pa[it] + pb[it]) * 0.5f }
                output.lastIndex
            }
        }

        fun split(a: Int, b: Int, c: Int, depth: Int) {
            val ab = lengthSquared(a, b)
            val bc = lengthSquared(b, c)
            val ca = lengthSquared(c, a)
            // Recursion stops when all edges fit, at depth 16, or at the vertex cap. An edge of
            // length 2 with maxEdge 0.75 halves to 1, then to 0.5, so it is split twice.
            if (ab <= limitSq && bc <= limitSq && ca <= limitSq || depth == 16 || output.size >= vertexLimit) {
                outputIndices += a; outputIndices += b; outputIndices += c
                return
            }
            // The longest edge is split, with ties going to ab and then bc. Both halves keep the
            // a→b→c winding.
            if (ab >= bc && ab >= ca) {
                val ab1 = midpoint(a, b)
                split(a, ab1, c, depth + 1)
                split(ab1, b, c, depth + 1)
            } else if (bc >= ca) {
                val bc1 = midpoint(b, c)
                split(b, bc1, a, depth + 1)
                split(bc1, c, a, depth + 1)
            } else {
                val ca1 = midpoint(c, a)
                split(c, ca1, b, depth + 1)
                split(ca1, a, b, depth + 1)
            }
        }

        indices.indices.step(3).forEach { split(indices[it], indices[it + 1], indices[it + 2], 0) }
        /**
         * Flattens back to the packed STRIDE layout, with original vertices first and midpoints
         * after them.
         */
        val flattened = FloatArray(output.size * STRIDE)
        output.forEachIndexed { index, vertex -> vertex.copyInto(flattened, index * STRIDE) }
        return Mesh(flattened, outputIndices.toIntArray())
    }
}
