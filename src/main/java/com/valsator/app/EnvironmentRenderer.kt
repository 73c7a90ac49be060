package com.valsator.app

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import android.util.Log
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val LOG_TAG = "ValsaTor"

private val ROOM_VS = """#version 300 es
in vec3 aPos; in vec3 aNrm; in vec2 aUv;
uniform mat4 uMVP;
out vec2 vUv;
${CinemaScreenLight.VERTEX_GLSL}
void main(){
  prepareScreenLight();
  vScreenIrradiance = evaluateScreenLight(aPos, normalize(aNrm));
  vUv = aUv;
  gl_Position = uMVP * vec4(aPos, 1.0);
}"""

private val ROOM_FS = """#version 300 es
precision highp float;
in vec2 vUv;
uniform sampler2D uTex; uniform int uEmissive; uniform float uAmbient;
out vec4 o;
${CinemaScreenLight.GLSL}
void main(){
  vec3 albedo = texture(uTex, vUv).rgb;
  if (uEmissive == 1) { o = vec4(albedo, 1.0); return; }
  vec3 c = albedo * uAmbient;
  if (receivesScreenLight()) c += albedo * screenIrradiance(vec3(0.0), vec3(0.0));
  o = vec4(ditherScreenLightOutput(c), 1.0);
}"""

/**
 * A cinema room on the GL thread: [load] turns a room model into lighting meshes (from its
 * prepared cache when one ships, checked against the model's digest), uploads them, and [draw]
 * lights them with the picture's light. Emissive materials stay unlit.
 */
class EnvironmentRenderer {
    /** One uploaded material. */
    class Part(val name: String, val vbo: Int, val ibo: Int, val count: Int, val texture: Int, val emissive: Boolean)

    var name: String? = null
        private set
    /** The meshes of the loaded room, by material name. */
    var meshes: Map<String, CinemaLightingMesh.Mesh> = emptyMap()
        private set
    /** Whether [meshes] came from the prepared cache. */
    var fromPreparedCache = false
        private set
    /** minX, minY, minZ, maxX, maxY, maxZ of the room in its own space. */
    val bounds = FloatArray(6)
    private var parts: List<Part> = emptyList()
    private var program = 0

    /** Light from the picture: the zone texture and, in room space, the screen's centre and size. */
    var screenLightTexture = 0
    var screenLightStrength = 0f
    val screenCentre = FloatArray(3)
    val screenSize = FloatArray(2)

    /** GL thread: replaces the room with `environments/<name>.glb`; false when it cannot be read. */
    fun load(context: Context, name: String): Boolean {
        val source = "environments/$name.glb"
        val models = ControllerGltf.loadSceneFromAsset(context, source) ?: return false
        val prepared = PreparedCinemaMesh.assetFor(source)?.let { asset ->
            try {
                val digest = context.assets.open(source).use(PreparedCinemaMesh::digest)
                context.assets.open(asset).use { PreparedCinemaMesh.read(it, digest) }
            } catch (_: FileNotFoundException) {
                null
            } catch (e: IllegalArgumentException) {
                Log.w(LOG_TAG, "EnvironmentRenderer: prepared mesh of $name rejected: ${e.message}"); null
            }
        }
        release()
        meshes = prepared ?: models.associate { it.materialName to CinemaRoomMesh.prepare(it) }
        fromPreparedCache = prepared != null
        this.name = name
        bounds.fill(Float.POSITIVE_INFINITY, 0, 3); bounds.fill(Float.NEGATIVE_INFINITY, 3, 6)
        for (mesh in meshes.values) for (v in mesh.vertices.indices step CinemaLightingMesh.STRIDE) for (a in 0..2) {
            bounds[a] = minOf(bounds[a], mesh.vertices[v + a]); bounds[a + 3] = maxOf(bounds[a + 3], mesh.vertices[v + a])
        }
        if (program == 0) program = GLRenderer.buildProgram(ROOM_VS, ROOM_FS)
        parts = meshes.map { (material, mesh) ->
            val texture = models.firstOrNull { it.materialName == material }?.texture
            upload(material, mesh, texture)
        }
        Log.i(LOG_TAG, "EnvironmentRenderer: $name loaded, ${meshes.size} materials${if (fromPreparedCache) " (prepared)" else ""}")
        return true
    }

    private fun upload(material: String, mesh: CinemaLightingMesh.Mesh, texture: Bitmap?): Part {
        val (vbo, ibo) = uploadMesh(mesh.vertices, mesh.indices)
        return Part(material, vbo, ibo, mesh.indices.size, texture?.let(::uploadTexture) ?: 0, CinemaRoomMesh.isEmissive(material))
    }

    /** Draws the room at [model]; its vertices are in the room's own space, where the picture's light is worked out. */
    fun draw(view: FloatArray, proj: FloatArray, model: FloatArray) {
        if (program == 0 || parts.isEmpty()) return
        val mvp = GLRenderer.mvp(proj, view, model)
        GLES30.glUseProgram(program)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0)
        GLES30.glUniform1f(GLES30.glGetUniformLocation(program, "uAmbient"), AMBIENT)
        val strength = if (screenLightTexture != 0) screenLightStrength else 0f
        GLES30.glUniform1f(GLES30.glGetUniformLocation(program, "uScreenLightStrength"), strength)
        GLES30.glUniform3f(GLES30.glGetUniformLocation(program, "uScreenCentre"), screenCentre[0], screenCentre[1], screenCentre[2])
        GLES30.glUniform2f(GLES30.glGetUniformLocation(program, "uScreenSize"), screenSize[0], screenSize[1])
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, screenLightTexture)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uScreenLight"), 1)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uTex"), 0)
        val aPos = GLES30.glGetAttribLocation(program, "aPos")
        val aNrm = GLES30.glGetAttribLocation(program, "aNrm")
        val aUv = GLES30.glGetAttribLocation(program, "aUv")
        for (p in parts) {
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uEmissive"), if (p.emissive) 1 else 0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, p.texture)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, p.vbo)
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, p.ibo)
            val stride = CinemaLightingMesh.STRIDE * 4
            GLES30.glEnableVertexAttribArray(aPos); GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, stride, 0)
            GLES30.glEnableVertexAttribArray(aNrm); GLES30.glVertexAttribPointer(aNrm, 3, GLES30.GL_FLOAT, false, stride, 12)
            GLES30.glEnableVertexAttribArray(aUv); GLES30.glVertexAttribPointer(aUv, 2, GLES30.GL_FLOAT, false, stride, 24)
            GLES30.glDrawElements(GLES30.GL_TRIANGLES, p.count, GLES30.GL_UNSIGNED_INT, 0)
        }
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0); GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /** GL thread: deletes the room's buffers and textures. */
    fun release() {
        for (p in parts) {
            GLES30.glDeleteBuffers(2, intArrayOf(p.vbo, p.ibo), 0)
            if (p.texture != 0) GLES30.glDeleteTextures(1, intArrayOf(p.texture), 0)
        }
        parts = emptyList()
    }

    private companion object {
        /** House lights: the share of a surface's colour it shows without the picture's light. */
        const val AMBIENT = 0.18f
    }
}

/** GL thread: a vertex and an index buffer holding [vertices] and [indices]. */
internal fun uploadMesh(vertices: FloatArray, indices: IntArray): Pair<Int, Int> {
    val ids = IntArray(2)
    GLES30.glGenBuffers(2, ids, 0)
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, ids[0])
    GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertices.size * 4, GLRenderer.floatBuffer(vertices), GLES30.GL_STATIC_DRAW)
    GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ids[1])
    val ib = ByteBuffer.allocateDirect(indices.size * 4).order(ByteOrder.nativeOrder()).asIntBuffer().apply { put(indices); position(0) }
    GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indices.size * 4, ib, GLES30.GL_STATIC_DRAW)
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0); GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    return ids[0] to ids[1]
}

/** GL thread: a linear-filtered 2D texture of [bitmap]. */
internal fun uploadTexture(bitmap: Bitmap): Int {
    val tex = IntArray(1)
    GLES30.glGenTextures(1, tex, 0)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex[0])
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
    GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
    return tex[0]
}
