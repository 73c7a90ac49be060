/*
 * Draws one seat model per seat position, choosing a detailed or plain model per seat and skipping
 * seats outside the view. Call init on the GL thread before draw: it builds the shader program and
 * uploads both models, and the detailed model's vertices also size the visibility bounds. Each
 * draw moves every seat into world space, culls it against planes taken from the view-projection,
 * and measures its squared distance to the camera. The last detail choice per seat is fed back
 * into the next choice, and assigning seats clears that history.
 */
package com.valsator.app

import android.content.Context
import android.opengl.GLES30
import android.opengl.Matrix

/**
 * Normals go through the upper 3x3 of the model matrix; shade runs from 0.35 facing away from the
 * fixed light up to 1.0 facing it.
 */
private val SEAT_VS = """#version 300 es
in vec3 aPos; in vec3 aNrm; in vec2 aUv;
uniform mat4 uMVP; uniform mat4 uModel;
out vec2 vUv; out float vShade;
void main(){
  vUv = aUv;
  vec3 n = normalize(mat3(uModel) * aNrm);
  vShade = 0.35 + 0.65 * max(dot(n, normalize(vec3(0.3, 0.8, 0.5))), 0.0);
  gl_Position = uMVP * vec4(aPos, 1.0);
}"""

/**
 * Alpha is always 1, so texture transparency is ignored.
 */
private val SEAT_FS = """#version 300 es
precision mediump float;
in vec2 vUv; in float vShade; uniform sampler2D uTex; out vec4 o;
void main(){ o = vec4(texture(uTex, vUv).rgb * vShade, 1.0); }"""

/**
 * Draws a seat model at each seat of the room: the detailed model near the viewer and the plain
 * one further off ([SeatDetailSelection]), skipping seats outside the view ([SeatVisibilityBounds]).
 */
class SeatRenderer {
    private class Model(val vbo: Int, val ibo: Int, val count: Int, val texture: Int)

    /** The seats of the room, in room space. */
    var seats: List<SeatSelection.Seat> = emptyList()
        set(value) { field = value; detail = arrayOfNulls(value.size) }
    /**
     * Last detail choice per seat index, null until that seat is first drawn; the seats setter
     * reallocates it so indices stay aligned.
     */
    private var detail: Array<Boolean?> = emptyArray()
    private val visibility = SeatVisibilityBounds()
    private var high: Model? = null
    private var low: Model? = null
    private var program = 0

    /** How many seats the last [draw] drew. */
    var drawn = 0
        private set

    /** GL thread: loads and uploads the two seat models. */
    fun init(context: Context) {
        // A second call does nothing once a program exists.
        if (program != 0) return
        program = GLRenderer.buildProgram(SEAT_VS, SEAT_FS)
        ControllerGltf.loadFromAsset(context, HIGH_ASSET)?.let { visibility.include(it.vertices); high = upload(it) }
        low = ControllerGltf.loadFromAsset(context, LOW_ASSET)?.let(::upload)
    }

    private fun upload(m: ControllerGltf.Model): Model {
        val (vbo, ibo) = uploadMesh(m.vertices, m.indices)
        return Model(vbo, ibo, m.indices.size, uploadTexture(m.texture))
    }

    fun draw(view: FloatArray, proj: FloatArray, model: FloatArray) {
        drawn = 0
        // The identity model matrix makes these planes world-space, matching the transformed seat
        // positions below.
        val planes = frustumPlanes(GLRenderer.mvp(proj, view, IDENTITY))
        val inv = FloatArray(16)
        // The camera position is the translation column (12–14) of the inverted view; if the view
        // cannot be inverted, nothing is drawn and drawn stays 0.
        if (!Matrix.invertM(inv, 0, view, 0)) return
        val world = FloatArray(4); val seatModel = FloatArray(16)
        for ((i, seat) in seats.withIndex()) {
            Matrix.multiplyMV(world, 0, model, 0, floatArrayOf(seat.x, seat.y, seat.z, 1f), 0)
            if (!visibility.visible(planes, world[0], world[1], world[2], 1f)) continue
            val dx = world[0] - inv[12]; val dy = world[1] - inv[13]; val dz = world[2] - inv[14]
            // Squared distance avoids a square root; for example, an offset of (3, 4, 0) gives 25.
            val hi = SeatDetailSelection.highDetail(dx * dx + dy * dy + dz * dz, detail[i])
            detail[i] = hi
            // Counted even when the chosen model failed to load and drawModel draws nothing.
            drawn++
            Matrix.translateM(seatModel, 0, model, 0, seat.x, seat.y, seat.z)
            drawModel(if (hi) high else low, view, proj, seatModel)
        }
    }

    private fun drawModel(m: Model?, view: FloatArray, proj: FloatArray, seatModel: FloatArray) {
        if (m == null || program == 0) return
        GLES30.glUseProgram(program)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(program, "uMVP"), 1, false, GLRenderer.mvp(proj, view, seatModel), 0)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(program, "uModel"), 1, false, seatModel, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, m.texture)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uTex"), 0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, m.vbo)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, m.ibo)
        val attrs = arrayOf("aPos" to 3, "aNrm" to 3, "aUv" to 2)
        var offset = 0
        for ((name, size) in attrs) {
            val loc = GLES30.glGetAttribLocation(program, name)
            GLES30.glEnableVertexAttribArray(loc)
            // Each vertex is 8 floats (32 bytes): position at byte 0, normal at 12, UV at 24.
            GLES30.glVertexAttribPointer(loc, size, GLES30.GL_FLOAT, false, 32, offset)
            offset += size * 4
        }
        // Indices are read as 32-bit unsigned integers.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, m.count, GLES30.GL_UNSIGNED_INT, 0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0); GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    companion object {
        const val HIGH_ASSET = "environments/seat.glb"
        const val LOW_ASSET = "environments/seat_low.glb"
        private val IDENTITY = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

        /** The six planes (a, b, c, d; inside where ax + by + cz + d >= 0) of a view-projection matrix. */
        fun frustumPlanes(m: FloatArray): Array<FloatArray> = Array(6) { i ->
            val row = i / 2; val sign = if (i % 2 == 0) 1f else -1f
            // In column-major storage, m[c*4+row] is row `row`, column c; for example, i = 0 gives
            // w + x (left plane) and i = 1 gives w − x (right plane).
            FloatArray(4) { c -> m[c * 4 + 3] + sign * m[c * 4 + row] }
        }
    }
}
