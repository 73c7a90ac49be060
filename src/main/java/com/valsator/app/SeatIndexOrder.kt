package com.valsator.app

/**
 * Cache-aware greedy triangle reorder for an index buffer. The reordered buffer is returned only
 * when it lowers the simulated post-transform FIFO cache misses (sizes 16 and 32) without
 * making either worse; otherwise the original indices are returned unchanged.
 */
object SeatIndexOrder {

    /** Number of misses of a FIFO/LRU-style post-transform cache of [cacheSize] entries. */
    fun misses(indices: IntArray, cacheSize: Int): Int {
        // A cacheSize of zero or less throws IllegalArgumentException.
        require(cacheSize > 0)
        val cache = IntArray(cacheSize) { -1 }
        var count = 0
        for (v in indices) {
            // A hit also moves the entry to the front, so eviction is least-recently-used. On a
            // miss the last slot is dropped.
            var pos = cache.indexOf(v)
            if (pos < 0) {
                count++
                pos = cache.lastIndex
            }
            while (pos > 0) {
                cache[pos] = cache[pos - 1]
                pos--
            }
            cache[0] = v
        }
        return count
    }

    fun optimise(indices: IntArray, vertexCount: Int): IntArray {
        // Fewer than two triangles, a partial triangle or no vertices returns the same input
        // array.
        if (indices.size < 6 || indices.size % 3 != 0 || vertexCount <= 0) return indices
        if (indices.any { it < 0 || it >= vertexCount }) return indices
        val triCount = indices.size / 3

        // Remaining triangle count per vertex.
        val valence = IntArray(vertexCount)
        // A vertex is counted once per corner, so a repeated vertex in one triangle counts twice.
        for (v in indices) valence[v]++

        // Vertex -> triangle adjacency (CSR layout).
        val start = IntArray(vertexCount + 1)
        // These are prefix sums, so v's triangles sit in adjacency[start[v] until start[v + 1]].
        // For example, valences [2,1,3] give start [0,2,3,6].
        for (v in 0 until vertexCount) start[v + 1] = start[v] + valence[v]
        val fill = start.copyOf()
        val adjacency = IntArray(indices.size)
        for (i in indices.indices) adjacency[fill[indices[i]]++] = i / 3

        val emitted = BooleanArray(triCount)
        // Triangles are scored against a 16-entry cache whichever sizes are checked below.
        val cache = IntArray(16) { -1 }
        val out = IntArray(indices.size)
        var cursor = 0
        for (t in 0 until triCount) {
            // Pick the best-scoring unemitted triangle touching a cached vertex.
            var bestScore = Float.NEGATIVE_INFINITY
            var best = -1
            // Only triangles touching a cached vertex are candidates. The first pick always falls
            // back because the cache starts empty.
            for (c in 0 until 16) {
                val v = cache[c]
                if (v < 0) continue
                for (k in start[v] until start[v + 1]) {
                    val tri = adjacency[k]
                    if (emitted[tri]) continue
                    var score = 0f
                    for (j in 0 until 3) {
                        val w = indices[tri * 3 + j]
                        val pos = cache.indexOf(w)
                        // Front slot adds 3.0 and slot 15 adds 2.0625. Fewer remaining triangles
                        // add more: valence 0 gives 1, valence 3 gives 0.25.
                        if (pos >= 0) score += (16 - pos) * 0.0625f + 2f
                        score += 1f / (valence[w] + 1)
                    }
                    // Strict comparison keeps the first triangle found on ties.
                    if (score > bestScore) {
                        best = tri
                        bestScore = score
                    }
                }
            }
            // Nothing adjacent to the cache: take the next unemitted triangle in order.
            if (best < 0) {
                // Emitted triangles stay emitted, so cursor only moves forward across the whole
                // run.
                while (emitted[cursor]) cursor++
                best = cursor
            }
            emitted[best] = true
            for (j in 0 until 3) {
                val w = indices[best * 3 + j]
                out[t * 3 + j] = w
                valence[w]--
                var pos = cache.indexOf(w)
                if (pos < 0) pos = cache.lastIndex
                while (pos > 0) {
                    cache[pos] = cache[pos - 1]
                    pos--
                }
                cache[0] = w
            }
        }

        val before16 = misses(indices, 16)
        val after16 = misses(out, 16)
        val before32 = misses(indices, 32)
        val after32 = misses(out, 32)
        // Equal miss counts return the original. The output must be no worse at both sizes and
        // better at one.
        return if (after16 <= before16 && after32 <= before32 && (after16 < before16 || after32 < before32)) out else indices
    }
}
