/*
 * Caches prepared lighting meshes for a fixed set of cinema environment models in a packed binary
 * file that is tied to a SHA-256 digest of the source model. A caller computes the digest with
 * digest, then passes it to write when building the cache or to read when loading it. The file
 * holds a big-endian header (magic, version, digest, mesh count) followed by each mesh's name,
 * vertex floats and triangle indices. read rejects any file whose digest, version, sizes or
 * contents do not match.
 */
package com.valsator.app

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/** Packed, digest-bound mesh cache. */
object PreparedCinemaMesh {
    const val VERSION: Int = 1
    val sources: List<String> = listOf(
        "environments/home_cinema_calibration.glb",
        "environments/auditorium.glb",
        "environments/imax_premium.glb",
        "environments/retro_cinema.glb",
    )
    /**
     * Only listed sources map to an asset, for example "environments/auditorium.glb" becomes
     * "environments/auditorium_prepared.bin", and any other path gives null.
     */
    fun assetFor(source: String): String? =
        source.takeIf { it in sources }?.removeSuffix(".glb")?.plus("_prepared.bin")
    /**
     * Reads the stream to its end without closing it, and skips zero-length reads.
     */
    fun digest(source: InputStream): ByteArray {
        val out = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 shl 10)
        while (true) {
            val read = source.read(buffer)
            if (read < 0) return out.digest()
            if (read > 0) out.update(buffer, 0, read)
        }
    }

    fun write(output: OutputStream, sourceDigest: ByteArray, meshes: Map<String, CinemaLightingMesh.Mesh>) {
        // The 32-byte digest matches the SHA-256 output of digest, and the limit of 1 to 64 meshes
        // is the same one read enforces.
        require(sourceDigest.size == 32 && meshes.size in 1..64)
        // use closes the wrapper and, with it, the caller's output stream.
        DataOutputStream(output.buffered()).use { out ->
            out.writeInt(MAGIC); out.writeInt(VERSION); out.write(sourceDigest); out.writeInt(meshes.size)
            meshes.forEach { (name, mesh) ->
                val label = name.toByteArray(Charsets.UTF_8)
                require(label.size in 1..1024)
                out.writeInt(label.size); out.write(label)
                out.writeInt(mesh.vertices.size); out.writeInt(mesh.indices.size)
                // Floats are stored as raw bits, so read's float view gets back exactly the same
                // values.
                mesh.vertices.forEach { out.writeInt(it.toRawBits()) }
                mesh.indices.forEach { out.writeInt(it) }
            }
        }
    }

    fun read(input: InputStream, sourceDigest: ByteArray): Map<String, CinemaLightingMesh.Mesh> {
        val bytes = ByteArrayOutputStream().also { out ->
            val buffer = ByteArray(64 shl 10)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The cap is checked before appending, so the buffer never grows past MAX_BYTES.
                require(out.size().toLong() + read <= MAX_BYTES)
                if (read > 0) out.write(buffer, 0, read)
            }
        }.toByteArray()
        // A 44-byte minimum covers the fixed header: 4 bytes of magic, 4 of version, 32 of digest
        // and 4 of count.
        require(bytes.size in 44..MAX_BYTES && sourceDigest.size == 32)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        require(buffer.int == MAGIC && buffer.int == VERSION) { "Prepared mesh version mismatch" }
        val digest = ByteArray(32).also(buffer::get)
        require(digest.contentEquals(sourceDigest)) { "Prepared mesh source changed" }
        val count = buffer.int
        require(count in 1..64)
        val meshes = LinkedHashMap<String, CinemaLightingMesh.Mesh>()
        repeat(count) {
            val length = buffer.int
            require(length in 1..1024 && length <= buffer.remaining())
            val nameBytes = ByteArray(length).also(buffer::get)
            val name = nameBytes.toString(Charsets.UTF_8)
            val vertexCount = buffer.int; val indexCount = buffer.int
            require(vertexCount > 0 && vertexCount % CinemaLightingMesh.STRIDE == 0)
            require(indexCount > 0 && indexCount % 3 == 0)
            // The sum is computed as a Long so that large counts cannot overflow before they are
            // compared with the remaining bytes.
            require((vertexCount.toLong() + indexCount) * Float.SIZE_BYTES <= buffer.remaining())
            // The float and int views start at the current position but do not move it, so it is
            // advanced by hand, for example by 80 bytes for 20 vertex floats.
            val vertices = FloatArray(vertexCount).also { buffer.asFloatBuffer().get(it); buffer.position(buffer.position() + it.size * 4) }
            val indices = IntArray(indexCount).also { buffer.asIntBuffer().get(it); buffer.position(buffer.position() + it.size * 4) }
            // Ten floats per vertex; every index must address an existing vertex.
            require(vertices.all(Float::isFinite) && indices.all { it in 0 until vertexCount / CinemaLightingMesh.STRIDE })
            // A duplicate mesh name rejects the whole file.
            require(meshes.put(name, CinemaLightingMesh.Mesh(vertices, indices)) == null)
        }
        require(!buffer.hasRemaining()) { "Unexpected prepared mesh data" }
        return meshes
    }

    private const val MAGIC = 0x4150434D // APCM
    private const val MAX_BYTES = 96 shl 20
}
