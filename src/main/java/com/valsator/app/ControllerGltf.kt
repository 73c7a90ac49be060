/*
 * Parses binary glTF (GLB) data, from app assets or from memory, into interleaved triangle meshes
 * with textures for rendering. Each loader first splits the bytes into a JSON chunk and a binary
 * chunk. The two mesh loaders then walk the default scene's node tree from its roots, multiplying
 * each parent's transform by the node's local matrix, and append each indexed primitive's
 * transformed positions, normals and UVs to growing lists. loadFromAsset merges everything into
 * one Model textured by the first embedded image. The scene loaders first compute every node's
 * global matrix so skinned primitives can blend joint matrices, then group output by material
 * index and build one Model per group.
 */
package com.valsator.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.Matrix
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal GLB (binary glTF 2.0) parser for the controller model.
 *
 * Reads POSITION + NORMAL + TEXCOORD_0 + indices and walks the default scene's node
 * graph (translation/rotation/scale/matrix) baking each mesh's world transform into
 * the vertex data. Also extracts the first embedded image as the albedo texture.
 */
object ControllerGltf {

    /** Interleaved vertex layout: [px py pz  nx ny nz  u v]  stride = 8 floats. */
    class Model(
        val vertices: FloatArray,
        val indices: IntArray,
        val texture: Bitmap,
        /** Second UV set (TEXCOORD_1, else TEXCOORD_0) for scene models, or null. */
        val uv1: FloatArray? = null,
        /** glTF material name. */
        val materialName: String = ""
    )

    /**
     * Any exception from opening, reading or parsing is caught and logged, so callers only see
     * null; a null that parseGlb returns itself, for missing chunks, empty geometry or no
     * decodable image, passes through without a log line.
     */
    fun loadFromAsset(ctx: Context, assetPath: String): Model? = try {
        parseGlb(ctx.assets.open(assetPath).use { it.readBytes() })
    } catch (t: Throwable) {
        Log.w(LOG_TAG, "ControllerGltf: failed to load $assetPath — ${t.message}"); null
    }

    // ── internals ────────────────────────────────────────────────────────────
    private const val LOG_TAG = "ValsaTor"

    /**
     * Returns null when the magic is wrong, a chunk is missing, no primitive yields vertices and
     * indices, or the first image can't be decoded; otherwise one merged Model with uv1 left null
     * and an empty material name.
     */
    private fun parseGlb(d: ByteArray): Model? {
        val bb = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        // The first little-endian int must equal this magic; anything else is rejected before any
        // chunk is read.
        if (bb.int != 0x46546C67) { Log.w(LOG_TAG, "ControllerGltf: bad GLB magic"); return null }
        // Skips the other two GLB header ints (version and total length); neither is checked, so
        // the chunk loop is bounded only by the array's real size.
        bb.int; bb.int
        var json: JSONObject? = null; var bin: ByteArray? = null
        // Each chunk is an 8-byte header (length, then type) followed by its payload; fewer than 8
        // trailing bytes end the loop, while a length larger than what remains makes bb.get throw,
        // which the public callers catch.
        while (bb.remaining() >= 8) {
            val len = bb.int; val type = bb.int
            val chunk = ByteArray(len); bb.get(chunk)
            // Chunks of any other type are read and dropped; if a type repeats, the later chunk
            // replaces the earlier one.
            when (type) {
                0x4E4F534A -> json = JSONObject(String(chunk, Charsets.UTF_8))
                0x004E4942 -> bin = chunk
            }
        }
        // Both chunks are required, so a file whose buffers live only in external files yields
        // null.
        val gltf = json ?: return null; val buf = bin ?: return null
        val accessors   = gltf.getJSONArray("accessors")
        val bufferViews = gltf.getJSONArray("bufferViews")
        val meshes      = gltf.getJSONArray("meshes")
        val nodes       = gltf.getJSONArray("nodes")
        val scenes      = gltf.getJSONArray("scenes")
        // With no top-level scene index the first scene is used; getJSONArray throws if any
        // required array above is absent.
        val sceneIdx    = gltf.optInt("scene", 0)
        val scene       = scenes.getJSONObject(sceneIdx)

        // Shared output for every baked primitive, 8 floats per vertex and one int per index,
        // filled in traversal order across all meshes.
        val verts   = ArrayList<Float>(8192)
        val indices = ArrayList<Int>(8192)
        // Scene roots have no parent, so identity serves as their parent transform.
        val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        val rootNodes = scene.getJSONArray("nodes")
        for (i in 0 until rootNodes.length())
            walkNodes(nodes, meshes, verts, indices, accessors, buf, bufferViews, rootNodes.getInt(i), identity)

        // A scene with no primitive carrying both POSITION and indices leaves these empty and the
        // load fails.
        if (verts.isEmpty() || indices.isEmpty()) return null

        // Extract first base-color texture.
        val tex = decodeBaseColorTexture(gltf, buf) ?: return null

        // Copies the boxed lists into the primitive arrays Model stores.
        return Model(verts.toFloatArray(), indices.toIntArray(), tex)
    }

    /**
     * Single lookup so every reader resolves an accessor's bufferView the same way.
     */
    private fun bufferView(array: JSONArray, i: Int): JSONObject = array.getJSONObject(i)

    /**
     * Reads count elements of components values each into a flat array; FLOAT, UBYTE and USHORT
     * are handled, and a missing componentType counts as FLOAT.
     */
    private fun readFloats(
        accessors: JSONArray, d: ByteArray, bufferViews: JSONArray,
        accessorIdx: Int, components: Int
    ): FloatArray {
        val a   = accessors.getJSONObject(accessorIdx)
        val bv  = bufferView(bufferViews, a.getInt("bufferView"))
        val cnt = a.getInt("count")
        // Byte position of element 0 inside the binary chunk: view offset plus accessor offset,
        // both defaulting to 0.
        val off = bv.optInt("byteOffset", 0) + a.optInt("byteOffset", 0)
        // Unsigned bytes and shorts (texture coordinates, weights) are normalised to 0..1.
        val ct  = a.optInt("componentType", FLOAT)
        val size = when (ct) { UBYTE -> 1; USHORT -> 2; else -> 4 }
        // Interleaved views supply byteStride, otherwise elements are tightly packed; for example
        // POSITION as FLOAT with 3 components gives a stride of 12, so element 5 starts at off +
        // 60.
        val str = if (bv.has("byteStride")) bv.getInt("byteStride") else components * size
        val out = FloatArray(cnt * components)
        val bb  = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until cnt) {
            // Repositioning for each element honours the stride, so padding or interleaved data
            // between elements is skipped.
            bb.position(off + i * str)
            for (k in 0 until components) out[i * components + k] = when (ct) {
                UBYTE  -> (bb.get().toInt() and 0xFF) / 255f
                // Example: a stored 32768 becomes 32768 / 65535, about 0.50001.
                USHORT -> (bb.short.toInt() and 0xFFFF) / 65535f
                else   -> bb.getFloat()
            }
        }
        return out
    }

    /**
     * Read an integer accessor with [components] values per element
     * (UNSIGNED_BYTE / UNSIGNED_SHORT / UNSIGNED_INT), e.g. JOINTS_0.
     */
    private fun readInts(
        accessors: JSONArray, d: ByteArray, bufferViews: JSONArray,
        accessorIdx: Int, components: Int
    ): IntArray {
        val a    = accessors.getJSONObject(accessorIdx)
        val bv   = bufferView(bufferViews, a.getInt("bufferView"))
        val cnt  = a.getInt("count")
        val ct   = a.getInt("componentType")
        // Any component type other than UBYTE or UINT is read as a 2-byte unsigned value.
        val size = when (ct) { UBYTE -> 1; UINT -> 4; else -> 2 }
        val off  = bv.optInt("byteOffset", 0) + a.optInt("byteOffset", 0)
        val str  = if (bv.has("byteStride")) bv.getInt("byteStride") else size * components
        val out  = IntArray(cnt * components)
        val bb   = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until cnt) {
            bb.position(off + i * str)
            // Masking keeps byte and short values unsigned, so a stored byte 0xFF becomes 255
            // rather than -1.
            for (k in 0 until components) out[i * components + k] = when (ct) {
                UBYTE -> bb.get().toInt() and 0xFF
                // UINT values land in signed Kotlin Ints; bakeSkinnedMesh skips any joint index
                // below 0.
                UINT  -> bb.int
                else  -> bb.short.toInt() and 0xFFFF
            }
        }
        return out
    }

    /** Read an INDICES accessor (UNSIGNED_BYTE / UNSIGNED_SHORT / UNSIGNED_INT). */
    private fun readIndices(
        accessors: JSONArray, d: ByteArray, bufferViews: JSONArray, accessorIdx: Int
    ): IntArray {
        val a   = accessors.getJSONObject(accessorIdx)
        val bv  = bufferView(bufferViews, a.getInt("bufferView"))
        val cnt = a.getInt("count")
        val ct  = a.getInt("componentType")          // 5123=ushort 5125=uint 5121=ubyte
        val off = bv.optInt("byteOffset", 0) + a.optInt("byteOffset", 0)
        // One value per element, so the packed stride is just the component size; a byteStride on
        // the view still overrides it.
        val str = if (bv.has("byteStride")) bv.getInt("byteStride")
                  else when (ct) { UINT -> 4; USHORT -> 2; else -> 1 }
        val out = IntArray(cnt)
        val bb  = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until cnt) {
            bb.position(off + i * str)
            // Unknown component types fall to the last branch and are read like USHORT.
            out[i] = when (ct) {
                UINT   -> bb.int
                USHORT -> bb.short.toInt() and 0xFFFF
                UBYTE  -> bb.get().toInt() and 0xFF
                else   -> bb.short.toInt() and 0xFFFF
            }
        }
        return out
    }

    /**
     * Builds the local transform in the column-major layout android.opengl.Matrix uses; a matrix
     * property wins outright and any translation, rotation or scale beside it is ignored.
     */
    private fun localMatrix(node: JSONObject): FloatArray {
        val out = FloatArray(16)
        if (node.has("matrix")) {
            val m = node.getJSONArray("matrix")
            // glTF stores matrix as 16 column-major numbers, so they copy across in the same
            // order.
            for (k in 0 until 16) out[k] = m.getDouble(k).toFloat()
            return out
        }
        // Each present part is post-multiplied onto identity in the order translate, rotate,
        // scale, giving T·R·S: a vertex is scaled first, then rotated, then translated.
        Matrix.setIdentityM(out, 0)
        if (node.has("translation")) {
            val t = node.getJSONArray("translation")
            Matrix.translateM(out, 0, t.getDouble(0).toFloat(), t.getDouble(1).toFloat(), t.getDouble(2).toFloat())
        }
        if (node.has("rotation")) {
            val r = node.getJSONArray("rotation")
            val q = quatToMatrix(r.getDouble(0).toFloat(), r.getDouble(1).toFloat(),
                                 r.getDouble(2).toFloat(), r.getDouble(3).toFloat())
            // multiplyMM must not write into one of its inputs, hence the temporary and the copy
            // back; out becomes T·R.
            val tmp = FloatArray(16); Matrix.multiplyMM(tmp, 0, out, 0, q, 0); System.arraycopy(tmp, 0, out, 0, 16)
        }
        if (node.has("scale")) {
            val s = node.getJSONArray("scale")
            Matrix.scaleM(out, 0, s.getDouble(0).toFloat(), s.getDouble(1).toFloat(), s.getDouble(2).toFloat())
        }
        return out
    }

    /** Transform one mesh's vertices to world space and append to the shared buffers. */
    private fun bakeMesh(
        meshes: JSONArray, verts: ArrayList<Float>, indices: ArrayList<Int>,
        accessors: JSONArray, d: ByteArray, bufferViews: JSONArray,
        meshIdx: Int, world: FloatArray
    ) {
        // Each primitive is baked on its own; those lacking POSITION or an indices accessor are
        // skipped, so non-indexed geometry never appears.
        val prims = meshes.getJSONObject(meshIdx).getJSONArray("primitives")
        for (p in 0 until prims.length()) {
            val prim  = prims.getJSONObject(p)
            val attrs = prim.getJSONObject("attributes")
            if (!attrs.has("POSITION") || !prim.has("indices")) continue

            val posI = readFloats(accessors, d, bufferViews, attrs.getInt("POSITION"), 3)
            // Missing normals are zero vectors; their transformed length is floored at 1e-6 and
            // they stay zero in the output.
            val norI = if (attrs.has("NORMAL"))
                readFloats(accessors, d, bufferViews, attrs.getInt("NORMAL"), 3)
                else FloatArray(posI.size)
            // Missing UVs default to (0, 0) for each vertex, keeping the 8-float stride intact.
            val uvI  = if (attrs.has("TEXCOORD_0"))
                readFloats(accessors, d, bufferViews, attrs.getInt("TEXCOORD_0"), 2)
                else FloatArray((posI.size / 3) * 2)
            val idxI = readIndices(accessors, d, bufferViews, prim.getInt("indices"))

            val nv  = posI.size / 3
            // Vertex number of this primitive's first vertex in the merged buffer, since verts
            // holds 8 floats per vertex.
            val base = verts.size / 8
            val objectPos = FloatArray(4); val worldPos = FloatArray(4)

            for (v in 0 until nv) {
                val o = v * 3
                objectPos[0] = posI[o]; objectPos[1] = posI[o+1]; objectPos[2] = posI[o+2]; objectPos[3] = 1f
                // The position is a point (w = 1), so the translation in world applies.
                Matrix.multiplyMV(worldPos, 0, world, 0, objectPos, 0)
                val nx = norI[o]; val ny = norI[o+1]; val nz = norI[o+2]
                // Normals use only the upper-left 3×3 of world, dropping translation, and are
                // renormalised below because scale changes their length.
                val nnx = world[0]*nx + world[4]*ny + world[8]*nz
                val nny = world[1]*nx + world[5]*ny + world[9]*nz
                val nnz = world[2]*nx + world[6]*ny + world[10]*nz
                // The 1e-6 floor prevents a division by zero for zero-length normals.
                val len = Math.sqrt((nnx*nnx + nny*nny + nnz*nnz).toDouble()).toFloat().coerceAtLeast(1e-6f)
                verts.add(worldPos[0]); verts.add(worldPos[1]); verts.add(worldPos[2])
                verts.add(nnx/len); verts.add(nny/len); verts.add(nnz/len)
                verts.add(uvI[v*2]); verts.add(uvI[v*2+1])
            }
            // Offsetting by base turns primitive-local indices into merged-buffer indices; if
            // earlier primitives added 100 vertices, base is 100 and a local index 3 becomes 103.
            for (i in idxI) indices.add(base + i)
        }
    }

    private fun walkNodes(
        nodes: JSONArray, meshes: JSONArray,
        verts: ArrayList<Float>, indices: ArrayList<Int>,
        accessors: JSONArray, d: ByteArray, bufferViews: JSONArray,
        nodeIdx: Int, parent: FloatArray
    ) {
        val node  = nodes.getJSONObject(nodeIdx)
        val local = localMatrix(node)
        // world = parent · local, so ancestors' transforms wrap the node's own.
        val world = FloatArray(16); Matrix.multiplyMM(world, 0, parent, 0, local, 0)
        // A node's mesh is baked before its children, which fixes vertex order; a node referenced
        // from several parents is baked once per reference.
        if (node.has("mesh"))
            bakeMesh(meshes, verts, indices, accessors, d, bufferViews, node.getInt("mesh"), world)
        if (node.has("children")) {
            val ch = node.getJSONArray("children")
            for (i in 0 until ch.length())
                walkNodes(nodes, meshes, verts, indices, accessors, d, bufferViews, ch.getInt(i), world)
        }
    }

    /**
     * Converts a quaternion (x, y, z, w) into a column-major rotation matrix without normalising
     * it; (0, 0, 0, 1) yields identity.
     */
    private fun quatToMatrix(x: Float, y: Float, z: Float, w: Float): FloatArray {
        val m = FloatArray(16); Matrix.setIdentityM(m, 0)
        val xx=x*x; val yy=y*y; val zz=z*z; val xy=x*y; val xz=x*z; val yz=y*z; val wx=w*x; val wy=w*y; val wz=w*z
        // Indices 0–2 form the first column, so m[1] is row 1 of column 0; the translation column
        // and bottom row keep their identity values.
        m[0]=1f-2f*(yy+zz); m[1]=2f*(xy+wz); m[2]=2f*(xz-wy)
        m[4]=2f*(xy-wz);    m[5]=1f-2f*(xx+zz); m[6]=2f*(yz+wx)
        m[8]=2f*(xz+wy);    m[9]=2f*(yz-wx);   m[10]=1f-2f*(xx+yy)
        return m
    }

    /**
     * Takes images[0] for the whole model, whichever material or texture refers to it; an image
     * without a bufferView gives null.
     */
    private fun decodeBaseColorTexture(gltf: JSONObject, glb: ByteArray): Bitmap? {
        val images = gltf.optJSONArray("images") ?: return null
        if (images.length() == 0) return null
        val bvIdx = images.getJSONObject(0).optInt("bufferView", -1)
        if (bvIdx < 0) return null
        val bvs = gltf.getJSONArray("bufferViews"); val bv = bvs.getJSONObject(bvIdx)
        // byteOffset is taken relative to the binary chunk; decodeByteArray returns null for
        // formats it can't read, which fails parseGlb.
        return BitmapFactory.decodeByteArray(glb, bv.optInt("byteOffset", 0), bv.getInt("byteLength"))
    }

    // Composable scene

    private const val FLOAT  = 5126
    /**
     * Component-type codes compared against each accessor's componentType by the readers.
     */
    private const val UINT   = 5125
    private const val UBYTE  = 5121
    private const val USHORT = 5123

    /**
     * Like [loadFromAsset] but returns one [Model] per glTF material instead of merging
     * everything into one mesh. Each primitive is baked with its node's world transform,
     * or CPU-skinned by its skin's joints when it carries JOINTS_0/WEIGHTS_0.
     */
    fun loadSceneFromAsset(ctx: Context, assetPath: String): List<Model>? = try {
        // Reads the whole asset into memory before parsing; any exception yields null after a
        // warning.
        parseGlbScene(ctx.assets.open(assetPath).use { it.readBytes() })
    } catch (t: Throwable) {
        Log.w("ValsaTor", "ControllerGltf.loadScene: failed $assetPath — ${t.message}"); null
    }

    /** Parse a GLB scene from raw bytes. */
    fun loadSceneFromBytes(bytes: ByteArray, fallbackTex: Bitmap? = null): List<Model>? = try {
        // fallbackTex is only used for materials whose texture is missing or undecodable, and each
        // such use gets its own copy.
        parseGlbScene(bytes, fallbackTex)
    } catch (t: Throwable) {
        Log.w("ValsaTor", "ControllerGltf.loadSceneFromBytes: parse failed — ${t.message}"); null
    }

    /**
     * Resolve a glTF texture to its image source index: `source`, else
     * `extensions.KHR_texture_basisu.source`. Returns -1 if neither is set.
     */
    private fun textureSource(texObj: JSONObject): Int {
        // A source of 0 is valid, so only a negative value falls through to the extension lookup.
        val direct = texObj.optInt("source", -1)
        if (direct >= 0) return direct
        val basis = texObj.optJSONObject("extensions")?.optJSONObject("KHR_texture_basisu")
        return basis?.optInt("source", -1) ?: -1
    }

    /**
     * Same chunk split as parseGlb, but bad magic returns null without logging; the result holds
     * one Model per non-empty material group, or null when there are none.
     */
    private fun parseGlbScene(d: ByteArray, fallbackTex: Bitmap? = null): List<Model>? {
        val bb = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        if (bb.int != 0x46546C67) return null          // "glTF"
        bb.int; bb.int
        var json: JSONObject? = null; var bin: ByteArray? = null
        while (bb.remaining() >= 8) {
            val len = bb.int; val type = bb.int
            val chunk = ByteArray(len); bb.get(chunk)
            when (type) {
                0x4E4F534A -> json = JSONObject(String(chunk, Charsets.UTF_8))
                0x004E4942 -> bin = chunk
            }
        }
        val gltf = json ?: return null; val buf = bin ?: return null
        val accessors   = gltf.getJSONArray("accessors")
        val bufferViews = gltf.getJSONArray("bufferViews")
        val meshes      = gltf.getJSONArray("meshes")
        val nodes       = gltf.getJSONArray("nodes")
        val scene       = gltf.getJSONArray("scenes").getJSONObject(gltf.optInt("scene", 0))

        // PASS 1 — global (scene-rooted) transform of every node reachable from the
        // scene roots: global(child) = global(parent) · local(child).
        val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        // Slots for nodes not reachable from the scene roots stay null; jointMatrices substitutes
        // identity for them.
        val globalByNode = arrayOfNulls<FloatArray>(nodes.length())
        val sceneRoots = scene.getJSONArray("nodes")
        for (i in 0 until sceneRoots.length()) {
            // Must finish before pass 2, since a skinned primitive may use joints anywhere in the
            // tree, including nodes visited after its mesh node.
            computeGlobals(nodes, globalByNode, sceneRoots.getInt(i), identity)
        }

        // PASS 2 — bake every mesh primitive into its material's accumulator. Skinned
        // vertices use Σ_i w_i · (global(joint_i) · IBM_i); everything else uses the
        // node's world transform.
        val skins      = gltf.optJSONArray("skins")
        // Keyed by material index, -1 for primitives with no material; each Triple holds vertices
        // at 8 floats each, indices, and one uv1 pair per vertex.
        val rawByMat   = HashMap<Int, Triple<ArrayList<Float>, ArrayList<Int>, ArrayList<Float>>>()
        // Joint matrices depend only on the skin and the pass-1 globals, so each skin is built
        // once and reused by every primitive that names it.
        val skinCache  = HashMap<Int, Array<FloatArray>>()
        for (i in 0 until sceneRoots.length()) {
            walkSceneNodes(nodes, meshes, rawByMat, accessors, buf, bufferViews,
                skins, skinCache, globalByNode, identity, sceneRoots.getInt(i), identity)
        }

        // One Model per material, carrying the material's texture and name.
        val materialsArr = gltf.optJSONArray("materials")
        // HashMap iteration order, not material index order, decides the order of the returned
        // Models.
        return rawByMat.mapNotNull { (matIdx, acc) ->
            if (acc.first.isEmpty()) return@mapNotNull null
            // Albedo: baseColorTexture, else emissiveTexture; a solid colour from the
            // material factors when no texture can be decoded.
            val tex: Bitmap = textureForMaterial(gltf, buf, matIdx, fallbackTex)
            // A key outside the materials array, including -1, gets an empty name.
            val matName = if (materialsArr != null && matIdx in 0 until materialsArr.length())
                materialsArr.optJSONObject(matIdx)?.optString("name", "") ?: "" else ""
            Model(acc.first.toFloatArray(), acc.second.toIntArray(), tex, acc.third.toFloatArray(), matName)
        }.ifEmpty { null }
    }

    /**
     * Pass 1: fill [globalByNode] with each node's GLOBAL (scene-rooted) transform,
     * from its parent's global and its own local TRS/matrix, then recurse to the children.
     */
    private fun computeGlobals(
        nodes: JSONArray, globalByNode: Array<FloatArray?>,
        nodeIdx: Int, parentSrcGlobal: FloatArray
    ) {
        val node = nodes.getJSONObject(nodeIdx)
        val globV = FloatArray(16).also { Matrix.multiplyMM(it, 0, parentSrcGlobal, 0, localMatrix(node), 0) }
        // A node reached by two paths keeps the global from the later visit.
        globalByNode[nodeIdx] = globV
        if (node.has("children")) {
            val ch = node.getJSONArray("children")
            // Children receive this node's global as parent, so global(child) = global(parent) ·
            // local(child).
            for (i in 0 until ch.length()) computeGlobals(nodes, globalByNode, ch.getInt(i), globV)
        }
    }

    /**
     * The skin's per-joint matrices `global(joint_i) · IBM_i`, cached per skin.
     * Returns null for a missing/invalid skin (caller falls back to node global).
     */
    private fun jointMatrices(
        skins: JSONArray?, skinCache: HashMap<Int, Array<FloatArray>>,
        globalByNode: Array<FloatArray?>, identity: FloatArray,
        accessors: JSONArray, d: ByteArray, bufferViews: JSONArray, skinIdx: Int
    ): Array<FloatArray>? {
        // No skins array, or a skin index outside it, returns null so the caller keeps the node
        // transform.
        if (skins == null || skinIdx !in 0 until skins.length()) return null
        // A cache hit returns the same array instance to every primitive of that skin.
        skinCache[skinIdx]?.let { return it }
        val skin   = skins.getJSONObject(skinIdx)
        val joints = skin.getJSONArray("joints")
        val ibmIdx = skin.optInt("inverseBindMatrices", -1)
        // Inverse bind matrices are read as 16 column-major floats per joint; without them each
        // joint matrix is just that joint's global.
        val ibm    = if (ibmIdx >= 0) readFloats(accessors, d, bufferViews, ibmIdx, 16) else null
        // Joints whose node wasn't reached from the scene roots use identity as their global.
        val result = Array(joints.length()) { ji ->
            val g = globalByNode[joints.getInt(ji)] ?: identity
            // Only joints whose full 16-float block lies inside the IBM data are multiplied; with
            // 3 matrices (48 floats), joint 3 would need 64 and falls back to its global.
            FloatArray(16).also { out ->
                if (ibm != null && (ji + 1) * 16 <= ibm.size) {
                    val ibmM = FloatArray(16).also { System.arraycopy(ibm, ji * 16, it, 0, 16) }
                    Matrix.multiplyMM(out, 0, g, 0, ibmM, 0)     // global(joint) · IBM
                } else System.arraycopy(g, 0, out, 0, 16)
            }
        }
        skinCache[skinIdx] = result
        return result
    }

    /** Find-or-create the (verts, idx, uv1) accumulator for one material. */
    private fun groupFor(
        rawByMat: HashMap<Int, Triple<ArrayList<Float>, ArrayList<Int>, ArrayList<Float>>>,
        matKey: Int
    ) = rawByMat.getOrPut(matKey) { Triple(ArrayList(), ArrayList(), ArrayList()) }

    /**
     * Pass 2 (per mesh node): bake the mesh into its material's accumulator, transforming
     * vertices by the WEIGHTED SUM of the skin's joint matrices when the node has a skin and
     * the primitive has JOINTS_0/WEIGHTS_0 (else the node global). uv1 gets TEXCOORD_1, or
     * TEXCOORD_0 when absent.
     */
    private fun bakeSkinnedMesh(
        meshes: JSONArray, rawByMat: HashMap<Int, Triple<ArrayList<Float>, ArrayList<Int>, ArrayList<Float>>>,
        accessors: JSONArray, d: ByteArray, bufferViews: JSONArray,
        skins: JSONArray?, skinCache: HashMap<Int, Array<FloatArray>>,
        globalByNode: Array<FloatArray?>, identity: FloatArray,
        meshIdx: Int, nodeGlobal: FloatArray, skinIdx: Int = -1
    ) {
        val prims = meshes.getJSONObject(meshIdx).getJSONArray("primitives")
        for (p in 0 until prims.length()) {
            val prim  = prims.getJSONObject(p)
            val attrs = prim.getJSONObject("attributes")
            if (!attrs.has("POSITION") || !prim.has("indices")) continue
            // Primitives with the same material index share one group, even across different
            // meshes and nodes.
            val (verts, indices, uv1List) = groupFor(rawByMat, prim.optInt("material", -1))

            val posI = readFloats(accessors, d, bufferViews, attrs.getInt("POSITION"), 3)
            val norI = if (attrs.has("NORMAL"))
                readFloats(accessors, d, bufferViews, attrs.getInt("NORMAL"), 3)
                else FloatArray(posI.size)
            val uvI  = if (attrs.has("TEXCOORD_0"))
                readFloats(accessors, d, bufferViews, attrs.getInt("TEXCOORD_0"), 2)
                else FloatArray((posI.size / 3) * 2)
            val uv1I = if (attrs.has("TEXCOORD_1"))
                readFloats(accessors, d, bufferViews, attrs.getInt("TEXCOORD_1"), 2)
                else null
            val idxI = readIndices(accessors, d, bufferViews, prim.getInt("indices"))

            // Skinning needs a skin on the node and both JOINTS_0 and WEIGHTS_0 on the primitive;
            // otherwise every vertex uses the node's world matrix.
            val jm = if (skinIdx >= 0 && attrs.has("JOINTS_0") && attrs.has("WEIGHTS_0"))
                jointMatrices(skins, skinCache, globalByNode, identity, accessors, d, bufferViews, skinIdx)
                else null
            // Four joints and four weights per vertex; weights stored as UBYTE or USHORT come back
            // scaled to 0..1 by readFloats.
            val jnt = if (jm != null) readInts(accessors, d, bufferViews, attrs.getInt("JOINTS_0"), 4) else null
            val wgt = if (jm != null) readFloats(accessors, d, bufferViews, attrs.getInt("WEIGHTS_0"), 4) else null

            val nv  = posI.size / 3
            // Base counts vertices already in this material's group, not in the whole scene.
            val base = verts.size / 8
            val objectPos = FloatArray(4); val worldPos = FloatArray(4)
            // Scratch matrix reused for every vertex and zeroed before each blend.
            val skinM = FloatArray(16)

            for (v in 0 until nv) {
                // Pick the transform: weighted joint-skin, or the plain node global when
                // unskinned or the usable weights sum to ~0.
                val xform = if (jm != null && jnt != null && wgt != null) {
                    skinM.fill(0f)
                    var total = 0f
                    // Accumulates Σ w·jm[j] over nonzero weights with in-range joints; weights 0.5
                    // and 0.5 on joints 2 and 7 give 0.5·jm[2] + 0.5·jm[7].
                    for (k in 0 until 4) {
                        val w = wgt[v * 4 + k]
                        if (w == 0f) continue
                        val j = jnt[v * 4 + k]
                        // An out-of-range joint is skipped and its weight doesn't count toward
                        // total.
                        if (j < 0 || j >= jm.size) continue
                        val m = jm[j]
                        for (i in 0 until 16) skinM[i] += m[i] * w
                        total += w
                    }
                    // total only decides the fallback; skinM is used as summed, without dividing
                    // by total.
                    if (total <= 1e-6f) nodeGlobal else skinM
                } else nodeGlobal

                val o = v * 3
                objectPos[0] = posI[o]; objectPos[1] = posI[o+1]; objectPos[2] = posI[o+2]; objectPos[3] = 1f
                Matrix.multiplyMV(worldPos, 0, xform, 0, objectPos, 0)

                val nx = norI[o]; val ny = norI[o+1]; val nz = norI[o+2]
                // As in bakeMesh, normals use the upper-left 3×3 of the chosen transform and are
                // renormalised below.
                val nnx = xform[0]*nx + xform[4]*ny + xform[8]*nz
                val nny = xform[1]*nx + xform[5]*ny + xform[9]*nz
                val nnz = xform[2]*nx + xform[6]*ny + xform[10]*nz
                val len = Math.sqrt((nnx*nnx + nny*nny + nnz*nnz).toDouble()).toFloat().coerceAtLeast(1e-6f)
                verts.add(worldPos[0]); verts.add(worldPos[1]); verts.add(worldPos[2])
                verts.add(nnx/len); verts.add(nny/len); verts.add(nnz/len)
                verts.add(uvI[v*2]); verts.add(uvI[v*2+1])
                // uv1 always gains one pair per vertex, TEXCOORD_1 when present, else the
                // TEXCOORD_0 values or zeros, so it stays aligned with the vertices.
                if (uv1I != null) {
                    uv1List.add(uv1I[v*2]); uv1List.add(uv1I[v*2+1])
                } else {
                    uv1List.add(uvI[v*2]); uv1List.add(uvI[v*2+1])
                }
            }
            for (i in idxI) indices.add(base + i)
        }
    }

    private fun walkSceneNodes(
        nodes: JSONArray, meshes: JSONArray,
        rawByMat: HashMap<Int, Triple<ArrayList<Float>, ArrayList<Int>, ArrayList<Float>>>,
        accessors: JSONArray, d: ByteArray, bufferViews: JSONArray,
        skins: JSONArray?, skinCache: HashMap<Int, Array<FloatArray>>,
        globalByNode: Array<FloatArray?>, identity: FloatArray,
        nodeIdx: Int, parent: FloatArray
    ) {
        val node  = nodes.getJSONObject(nodeIdx)
        // world is computed the same way as pass 1's globals, parent · local from the same roots,
        // rather than looked up in globalByNode.
        val world = FloatArray(16); Matrix.multiplyMM(world, 0, parent, 0, localMatrix(node), 0)
        if (node.has("mesh"))
            // A node without a skin passes -1, which turns skinning off in bakeSkinnedMesh.
            bakeSkinnedMesh(meshes, rawByMat, accessors, d, bufferViews, skins, skinCache,
                globalByNode, identity, node.getInt("mesh"), world, node.optInt("skin", -1))
        if (node.has("children")) {
            val ch = node.getJSONArray("children")
            for (i in 0 until ch.length())
                walkSceneNodes(nodes, meshes, rawByMat, accessors, d, bufferViews, skins, skinCache,
                    globalByNode, identity, ch.getInt(i), world)
        }
    }

    /**
     * Albedo for one material: decoded baseColorTexture (else emissiveTexture), then a copy
     * of [fallbackTex], then a 1×1 bitmap of the colour factors (emissive when the base
     * colour is missing or black).
     */
    private fun textureForMaterial(
        gltf: JSONObject, buffer: ByteArray, matIdx: Int, fallbackTex: Bitmap? = null
    ): Bitmap {
        // Material index out of range, including -1, gives a copy of fallbackTex or the default
        // grey pixel.
        val materials = gltf.optJSONArray("materials")
        if (matIdx < 0 || materials == null || matIdx >= materials.length())
            return fallbackTex?.copy(Bitmap.Config.ARGB_8888, false) ?: flat1x1(null)
        val mat = materials.getJSONObject(matIdx)
        val pbr = mat.optJSONObject("pbrMetallicRoughness")
        // baseColorTexture takes priority; emissiveTexture is only consulted when the material has
        // no base-colour texture.
        val texRef = pbr?.optJSONObject("baseColorTexture") ?: mat.optJSONObject("emissiveTexture")
        if (texRef != null) {
            // index must point into textures; otherwise getJSONArray or getJSONObject throws and
            // the whole scene load fails through the public catch.
            val tex = gltf.getJSONArray("textures").getJSONObject(texRef.getInt("index"))
            val src = textureSource(tex)
            if (src >= 0) decodeImage(gltf, buffer, src)?.let { return it }
            // Reached when the texture has no source or its image doesn't decode; without a
            // fallback, the colour factors decide below.
            if (fallbackTex != null) return fallbackTex.copy(Bitmap.Config.ARGB_8888, false)
        }
        val baseFactor = pbr?.optJSONArray("baseColorFactor")
        val emissiveFactor = mat.optJSONArray("emissiveFactor")
        // Example: baseColorFactor [0, 0, 0, 1] with emissiveFactor [1, 0.5, 0] yields an orange
        // pixel; a non-black base factor wins even when an emissive one exists.
        val baseIsBlack = baseFactor == null || (0..2).all { baseFactor.optDouble(it, 0.0) <= 0.001 }
        // With neither factor present, flat1x1 gets null and produces the default grey.
        return flat1x1(if (baseIsBlack && emissiveFactor != null) emissiveFactor else baseFactor)
    }

    /** Decode an embedded image by index, or null if absent or undecodable. */
    private fun decodeImage(gltf: JSONObject, buffer: ByteArray, imgIdx: Int): Bitmap? {
        val images = gltf.optJSONArray("images") ?: return null
        // A negative or too-large index returns null rather than throwing.
        if (imgIdx !in 0 until images.length()) return null
        val img = images.getJSONObject(imgIdx)
        val bvIdx = img.optInt("bufferView", -1)
        if (bvIdx < 0) return null
        val bv = gltf.getJSONArray("bufferViews").getJSONObject(bvIdx)
        // byteOffset is relative to the binary chunk; a null decode is logged with the declared
        // mime type and still returned as null.
        val bmp = BitmapFactory.decodeByteArray(buffer, bv.optInt("byteOffset", 0), bv.getInt("byteLength"))
        if (bmp == null)
            Log.w(LOG_TAG, "decodeImage: undecodable image #$imgIdx mime=${img.optString("mimeType", "?")}" +
                " len=${bv.getInt("byteLength")} — likely KTX2/basisu (BitmapFactory can't decode)")
        return bmp
    }

    /** Opaque 1×1 bitmap of an RGB factor (0.8 grey where missing). */
    private fun flat1x1(col: JSONArray?): Bitmap {
        // Each channel is factor × 255, truncated and clamped; [1.0, 0.5, 0.0] gives 255, 127, 0,
        // i.e. pixel 0xFFFF7F00, and a missing entry gives 0.8 × 255 = 204.
        val r = ((col?.optDouble(0, 0.8) ?: 0.8) * 255).toInt().coerceIn(0, 255)
        val g = ((col?.optDouble(1, 0.8) ?: 0.8) * 255).toInt().coerceIn(0, 255)
        val b = ((col?.optDouble(2, 0.8) ?: 0.8) * 255).toInt().coerceIn(0, 255)
        // Alpha is always 0xFF, so any fourth factor component is ignored.
        return Bitmap.createBitmap(intArrayOf(0xFF000000.toInt() or (r shl 16) or (g shl 8) or b),
            1, 1, Bitmap.Config.ARGB_8888)
    }

    /** Decode the first normal map referenced by a material in a GLB asset. */
    fun loadFirstNormalMap(ctx: Context, assetPath: String): Bitmap? = try {
        // Repeats the GLB chunk split inline; each return null inside the try exits
        // loadFirstNormalMap directly.
        val d = ctx.assets.open(assetPath).use { it.readBytes() }
        val bb = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        if (bb.int != 0x46546C67) null else {
            bb.int; bb.int
            var json: JSONObject? = null; var bin: ByteArray? = null
            while (bb.remaining() >= 8) {
                val len = bb.int; val type = bb.int; val chunk = ByteArray(len); bb.get(chunk)
                when (type) { 0x4E4F534A -> json = JSONObject(String(chunk, Charsets.UTF_8)); 0x004E4942 -> bin = chunk }
            }
            val g = json ?: return null; val buf = bin ?: return null
            val mats = g.optJSONArray("materials") ?: return null
            var out: Bitmap? = null
            for (i in 0 until mats.length()) {
                // Materials without normalTexture are skipped, and a texture without a source
                // moves on to the next material.
                val n = mats.getJSONObject(i).optJSONObject("normalTexture") ?: continue
                val t = g.getJSONArray("textures").getJSONObject(n.getInt("index"))
                val s = textureSource(t)
                if (s < 0) continue
                // On a failed decode the loop continues, so out only keeps a bitmap when break
                // runs.
                out = decodeImage(g, buf, s) ?: continue
                break
            }
            // null when no material's normal map decoded.
            out
        }
    } catch (t: Throwable) { Log.w("ValsaTor", "loadFirstNormalMap $assetPath — ${t.message}"); null }
}
