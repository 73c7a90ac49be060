/*
 * Draws a video frame held in an external OES texture on the inside of a sphere around the viewer.
 * Sources are equirectangular, either a 360° sphere or a 180° dome, in mono, side-by-side or
 * top-bottom stereo. `init()` compiles the shaders, looks up uniform and attribute locations, and
 * uploads a fixed sphere mesh to a vertex and an index buffer. `draw()` then runs once per eye
 * with that eye's view and projection matrices, and `release()` deletes the GL objects. Every call
 * needs the GL context current, and `draw()` does nothing until `init()` has set `program`.
 */
package com.valsator.app

import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Renders the external-OES video texture onto a sphere centred on the eye, for equirectangular
 * sources: 360° sphere or 180° dome, mono or stereoscopic (side-by-side / top-bottom).
 */
class VRVideoRenderer {
    /**
     * Zero means not initialised; `init()`, `draw()` and `release()` all test it.
     */
    private var program = 0
    private var uMVP = 0        // model-view-projection matrix
    private var uTex = 0        // samplerExternalOES
    private var uEye = 0        // 0 = left, 1 = right
    private var uStereo = 0     // 0 = mono, 1 = side-by-side, 2 = top-bottom
    private var uProj = 0       // 0 = 360 sphere, 1 = 180 dome
    private var uGamma = 0      // exponent applied to the sampled colour
    private var vbo = 0
    private var ibo = 0
    /**
     * Number of indices to draw: rings × sectors × 6, so 32 × 64 × 6 = 12288 for the sphere built
     * in `init()`.
     */
    private var indexCount = 0
    /**
     * Location of the position attribute, read from the linked program.
     */
    private var aPos = 0

    /**
     * The model-space position doubles as the view direction, because the sphere is centred on the
     * model origin; the fragment shader normalises the interpolated value.
     */
    private val VS = """#version 300 es
        uniform mat4 uMVP;
        in vec3 aPos;
        out vec3 vDir;              // direction from sphere centre to this vertex
        void main() { vDir = aPos; gl_Position = uMVP * vec4(aPos, 1.0); }"""

    // Equirectangular → per-eye, projection-aware. u is longitude mapped to [0,1] (with the
    // stereo half applied here); v is latitude [0,1]. SBS sources store the LEFT image in
    // u 0..0.5 and the RIGHT image in u 0.5..1; TB stores top/bottom in v.
    private val FS = """#version 300 es
        #extension GL_OES_EGL_image_external_essl3 : require
        precision highp float;
        uniform samplerExternalOES uTex;
        uniform int uEye;      // 0 = left, 1 = right
        uniform int uStereo;   // 0 mono, 1 SBS, 2 TB
        uniform int uProj;     // 0 = 360 sphere, 1 = 180 dome
        uniform float uGamma;  // linearize for the linear RGBA8 swapchain (match the 2D path)
        in vec3 vDir;
        out vec4 frag;
        const float PI = 3.14159265359;
        void main() {
            vec3 d = normalize(vDir);
            // Equirectangular mapping. Front of the video faces -Z; longitude sweeps around Y.
            float lon = atan(d.x, -d.z);                 // -PI..PI, 0 at front
            float lat = acos(clamp(d.y, -1.0, 1.0));      // 0 at top, PI at bottom
            float u, v = lat / PI;
            if (uProj == 1) {
                // 180° dome: only the front hemisphere carries picture; behind is black.
                if (abs(lon) > PI * 0.5) { frag = vec4(0.0, 0.0, 0.0, 1.0); return; }
                u = lon / PI + 0.5;                        // -90°..90° -> 0..1
            } else {
                u = lon / (2.0 * PI) + 0.5;                // -180°..180° -> 0..1
            }
            // Per-eye half for stereoscopic sources.
            if (uStereo == 1) {        // side-by-side: left half = left eye
                u = u * 0.5 + (uEye == 1 ? 0.5 : 0.0);
            } else if (uStereo == 2) { // top-bottom: top half = left eye
                v = v * 0.5 + (uEye == 1 ? 0.5 : 0.0);
            }
            // Linearize like the flat-screen path: the swapchain is linear RGBA8 and the
            // compositor applies its own sRGB encode, so writing already-encoded sRGB values
            // double-encodes = washed-out colour (Dana's 360 report). pow() undoes it.
            vec3 rgb = pow(texture(uTex, vec2(u, v)).rgb, vec3(uGamma));
            frag = vec4(rgb, 1.0);
        }"""

    /**
     * Returns at once if already initialised, so repeated calls don't leak programs or buffers.
     */
    fun init() {
        if (program != 0) return
        program = link(VS, FS)
        uMVP = GLES30.glGetUniformLocation(program, "uMVP")
        uTex = GLES30.glGetUniformLocation(program, "uTex")
        uEye = GLES30.glGetUniformLocation(program, "uEye")
        uStereo = GLES30.glGetUniformLocation(program, "uStereo")
        uProj = GLES30.glGetUniformLocation(program, "uProj")
        uGamma = GLES30.glGetUniformLocation(program, "uGamma")
        aPos = GLES30.glGetAttribLocation(program, "aPos")
        // 32 rings × 64 sectors at radius 50; the sphere is only visible if the projection's near
        // plane is closer than 50 and its far plane farther.
        buildSphere(32, 64, 50f)
    }

    // Build a UV-sphere of the given radius via GL_TRIANGLES + index buffer (rings×sectors grid).
    private fun buildSphere(rings: Int, sectors: Int, radius: Float) {
        // Builds (rings+1) × (sectors+1) vertices, 33 × 65 = 2145 here. The last column repeats
        // the first at φ = 2π so the seam closes without wrapping indices.
        val verts = ArrayList<Float>()
        for (r in 0..rings) {
            val theta = Math.PI * r / rings
            val sinT = Math.sin(theta); val cosT = Math.cos(theta)
            for (s in 0..sectors) {
                val phi = 2.0 * Math.PI * s / sectors
                // θ = 0 is the top pole (y = +radius) and φ = 0 points along +Z.
                val x = sinT * Math.sin(phi)
                val y = cosT
                val z = sinT * Math.cos(phi)
                verts.add((x * radius).toFloat()); verts.add((y * radius).toFloat()); verts.add((z * radius).toFloat())
            }
        }
        val idx = ArrayList<Int>()
        val stride = sectors + 1
        // `a` is a grid corner, `b` the same sector on the next ring, and `a+1` / `b+1` the next
        // sector, which the extra column keeps in range.
        for (r in 0 until rings) for (s in 0 until sectors) {
            val a = r * stride + s
            val b = a + stride
            // two triangles per grid quad.
            idx.add(a); idx.add(b); idx.add(a + 1)
            idx.add(a + 1); idx.add(b); idx.add(b + 1)
        }
        indexCount = idx.size

        // Direct buffers in native byte order, 4 bytes per float or int, are what `glBufferData`
        // reads from.
        val vb = ByteBuffer.allocateDirect(verts.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        verts.forEach { vb.put(it) }; vb.position(0)
        val ib = ByteBuffer.allocateDirect(idx.size * 4).order(ByteOrder.nativeOrder()).asIntBuffer()
        idx.forEach { ib.put(it) }; ib.position(0)

        val b = IntArray(2); GLES30.glGenBuffers(2, b, 0); vbo = b[0]; ibo = b[1]
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        // `GL_STATIC_DRAW`: the mesh is uploaded once and never changed.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, verts.size * 4, vb, GLES30.GL_STATIC_DRAW)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ibo)
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, idx.size * 4, ib, GLES30.GL_STATIC_DRAW)
        // Unbinding keeps later buffer calls elsewhere from altering these buffers.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0); GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /**
     * Draw the sphere centred on the eye position of [view], textured by [oesTex], for [eye]
     * (0 L / 1 R) with [stereoMode] (0 mono / 1 SBS / 2 TB) and [projMode] (0 = 360 sphere,
     * 1 = 180 dome). [yawOffset] (radians) turns the sphere around the vertical axis; [gamma]
     * is the exponent applied to the sampled colour.
     */
    fun draw(view: FloatArray, proj: FloatArray, oesTex: Int, eye: Int,
             stereoMode: Int, projMode: Int, yawOffset: Float = 0f, gamma: Float = 2.2f) {
        // Skips drawing before `init()` or when no video texture exists yet.
        if (program == 0 || oesTex == 0) return

        // The sphere is centred on the eye position so it shows no parallax.
        val invView = FloatArray(16)
        // A singular view matrix can't give an eye position, so the frame is skipped.
        if (!Matrix.invertM(invView, 0, view, 0)) return
        val model = FloatArray(16); Matrix.setIdentityM(model, 0)
        // translate to the eye's world position (last column of the inverse view matrix).
        model[12] = invView[12]; model[13] = invView[13]; model[14] = invView[14]
        // optional yaw offset around the vertical axis.
        if (yawOffset != 0f) Matrix.rotateM(model, 0, Math.toDegrees(yawOffset.toDouble()).toFloat(), 0f, 1f, 0f)
        val mv = FloatArray(16); val mvp = FloatArray(16)
        // mvp = proj × view × model.
        Matrix.multiplyMM(mv, 0, view, 0, model, 0)
        Matrix.multiplyMM(mvp, 0, proj, 0, mv, 0)

        GLES30.glUseProgram(program)
        // The sphere is seen from inside: no face culling.
        GLES30.glDisable(GLES30.GL_CULL_FACE)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        // `LEQUAL` lets the sphere pass at depth values equal to those already stored.
        GLES30.glDepthFunc(GLES30.GL_LEQUAL)
        GLES30.glDepthMask(true)
        // Blending is off and the shader writes alpha 1, so the video fully covers what lies
        // behind it.
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glUniformMatrix4fv(uMVP, 1, false, mvp, 0)
        GLES30.glUniform1i(uEye, eye)
        GLES30.glUniform1i(uStereo, stereoMode)
        GLES30.glUniform1i(uProj, projMode)
        GLES30.glUniform1f(uGamma, gamma)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTex)
        // Sampler unit 0 matches the `GL_TEXTURE0` made active above.
        GLES30.glUniform1i(uTex, 0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ibo)
        GLES30.glEnableVertexAttribArray(aPos)
        // Three floats per vertex: stride 12 bytes, offset 0.
        GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, 12, 0)
        // 32-bit indices, which GLES 3.0 supports for `glDrawElements`.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_INT, 0)
        GLES30.glDisableVertexAttribArray(aPos)
        // Buffers are unbound afterwards, while the program stays in use.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0); GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    fun release() {
        // Both buffers are deleted together, and resetting `vbo` to 0 keeps a second call from
        // deleting them again.
        if (vbo != 0) { GLES30.glDeleteBuffers(2, intArrayOf(vbo, ibo), 0); vbo = 0; ibo = 0 }
        // With `program` at 0, `draw()` returns early and `init()` rebuilds everything.
        if (program != 0) { GLES30.glDeleteProgram(program); program = 0 }
    }

    /**
     * A failed compile only logs the info log; the shader handle is returned either way.
     */
    private fun compile(type: Int, src: String): Int {
        val s = GLES30.glCreateShader(type); GLES30.glShaderSource(s, src); GLES30.glCompileShader(s)
        val ok = IntArray(1); GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) Log.e("ValsaTor", "VRVideo shader: ${GLES30.glGetShaderInfoLog(s)}")
        return s
    }
    /**
     * Returns the program id after linking; `init()` reads the locations from it right away.
     */
    private fun link(vs: String, fs: String): Int {
        val p = GLES30.glCreateProgram()
        val v = compile(GLES30.GL_VERTEX_SHADER, vs); val f = compile(GLES30.GL_FRAGMENT_SHADER, fs)
        GLES30.glAttachShader(p, v); GLES30.glAttachShader(p, f)
        GLES30.glLinkProgram(p); GLES30.glDeleteShader(v); GLES30.glDeleteShader(f); return p
    }
}
