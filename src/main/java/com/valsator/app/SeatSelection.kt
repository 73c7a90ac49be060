package com.valsator.app

import android.opengl.GLES30
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * init must run on the GL thread with a current context before update draws anything.
 */
class SeatSelection {

    // A seat. x,z = seat floor centre; y = spawn-surface height.
    // Eye = seat + [EYE_H]; the camera sits at this point while seated.
    class Seat(val x: Float, val z: Float, val y: Float = 0f) {
        // Eye position (for switching, and to build the seated view matrix).
        val eye  = floatArrayOf(x, EYE_H + y, z, 1f)
        // Where the ray must land to aim at this seat (upper cushion).
        val pick = floatArrayOf(x, y + CUSHION_H, z, 1f)
        // Where the hover marker hangs, just above the cushion.
        val pip  = floatArrayOf(x, y + CUSHION_H + 0.18f, z, 1f)
    }

    private var prog = 0
    private var uMVP = 0
    private var uColor = 0
    private var aPos = 0
    private var ringVbo = 0

    private var trigWas = false
    var hovered = -1
        private set

    fun init() {
        // Repeat calls keep the existing program and buffer.
        if (prog != 0) return
        val vs = GLES30.glCreateShader(GLES30.GL_VERTEX_SHADER)
        GLES30.glShaderSource(vs, VS); GLES30.glCompileShader(vs)
        val fs = GLES30.glCreateShader(GLES30.GL_FRAGMENT_SHADER)
        GLES30.glShaderSource(fs, FS); GLES30.glCompileShader(fs)
        prog = GLES30.glCreateProgram()
        GLES30.glAttachShader(prog, vs); GLES30.glAttachShader(prog, fs)
        GLES30.glLinkProgram(prog)
        uMVP = GLES30.glGetUniformLocation(prog, "uMVP")
        uColor = GLES30.glGetUniformLocation(prog, "uColor")
        aPos = GLES30.glGetAttribLocation(prog, "aPos")

        // Ring of radius RING_R (XY plane) drawn as a triangle fan, placed by uMVP.
        val ring = FloatArray(3 * (RING_SEG + 2))
        ring[0] = 0f; ring[1] = 0f; ring[2] = 0f
        for (i in 0..RING_SEG) {
            val a = i.toFloat() / RING_SEG * (2.0 * PI).toFloat()
            ring[3 + i * 3] = cos(a) * RING_R
            ring[3 + i * 3 + 1] = sin(a) * RING_R
            ring[3 + i * 3 + 2] = 0f
        }
        val b = IntArray(1); GLES30.glGenBuffers(1, b, 0); ringVbo = b[0]
        // GL reads from a direct buffer in native order. 22 × 3 floats × 4 = 264 bytes.
        val fb = ByteBuffer.allocateDirect(ring.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        fb.put(ring); fb.position(0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, ringVbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, ring.size * 4, fb, GLES30.GL_STATIC_DRAW)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
    }

    /** Aim = -Z rotated by the controller's quaternion (x,y,z,w -> [3..6]). */
    private fun aimDir(p: FloatArray): FloatArray {
        val qx = p[3]; val qy = p[4]; val qz = p[5]; val qw = p[6]
        // This is the rotated +Z axis. Negating it gives forward; it is unit length only if the
        // quaternion is normalised.
        val dx = 2 * (qx * qz + qw * qy); val dy = 2 * (qy * qz - qw * qx); val dz = 1 - 2 * (qx * qx + qy * qy)
        return floatArrayOf(-dx, -dy, -dz)
    }

    /** Distance from point q to the ray (origin o, unit dir d), and the along-ray t. */
    private fun rayPointDist(o: FloatArray, d: FloatArray, qx: Float, qy: Float, qz: Float): Pair<Float, Float> {
        val vx = qx - o[0]; val vy = qy - o[1]; val vz = qz - o[2]
        val t = vx * d[0] + vy * d[1] + vz * d[2]
        // Points at or behind the origin get MAX_VALUE so they never pass PICK_RADIUS.
        if (t <= 0f) return Float.MAX_VALUE to t
        val px = vx - d[0] * t; val py = vy - d[1] * t; val pz = vz - d[2] * t
        return kotlin.math.sqrt(px * px + py * py + pz * pz) to t
    }

    /** Draws the aim pip and returns a seat index to switch to (-1 for none). While [uiBusy]
     *  (a screen/panel is open) the hover is suppressed so clicks go to the UI, not seats. */
    fun update(view: FloatArray, proj: FloatArray, model: FloatArray, seats: List<Seat>, uiBusy: Boolean): Int {
        // This is cleared every call, so it only reflects the current frame.
        hovered = -1
        if (prog == 0) return -1

        // Both controllers can aim; the seat nearest along any active ray wins.
        val aims = ArrayList<FloatArray>(2)
        if (XrNativeBridge.isLeftHandAimValid()) XrNativeBridge.getLeftHandAimPose()?.let { aims += it }
        if (XrNativeBridge.isRightHandAimValid()) XrNativeBridge.getRightHandAimPose()?.let { aims += it }

        val trig = XrNativeBridge.getLeftTriggerValue() > 0.5f || XrNativeBridge.getRightTriggerValue() > 0.5f
        // The edge is detected once per press. trigWas updates even while uiBusy, so a trigger
        // held through a panel closing does not switch seats.
        val pressed = trig && !trigWas
        trigWas = trig

        // While a screen/panel is open, the click must go to the UI - no seat hover/switch.
        if (!uiBusy) {
            // Seats are ranked by distance along the ray, not by distance from it.
            var bestT = Float.MAX_VALUE
            for (p in aims) {
                if (p.size < 7) continue
                val dir = aimDir(p)
                for (i in seats.indices) {
                    val w = FloatArray(4)
                    Matrix.multiplyMV(w, 0, model, 0, seats[i].pick, 0)
                    val (dist, t) = rayPointDist(p, dir, w[0], w[1], w[2])
                    if (dist < PICK_RADIUS && t < bestT) { bestT = t; hovered = i }
                }
            }
        }
        if (hovered >= 0) drawPip(view, proj, model, seats[hovered])
        // A seat index is returned only on the frame the trigger crosses 0.5.
        return if (pressed && hovered >= 0) hovered else -1
    }

    private fun drawPip(view: FloatArray, proj: FloatArray, model: FloatArray, seat: Seat) {
        // The period is π × 260 ≈ 817 ms, giving an upward bob of 0 to 0.06.
        val phase = (Math.abs(Math.sin(System.currentTimeMillis() / 260.0))).toFloat()
        val bob = phase * 0.06f
        val p = FloatArray(4)
        Matrix.multiplyMV(p, 0, model, 0, seat.pip, 0)

        val m = FloatArray(16)
        Matrix.setIdentityM(m, 0)
        Matrix.translateM(m, 0, p[0], p[1] + bob, p[2])

        // Yaw the disc to face the eye position.
        val eye = floatArrayOf(0f, 0f, 0f)
        val inv = FloatArray(16)
        // The camera position is the inverse view's translation. If the view isn't invertible the
        // eye stays at the origin.
        if (Matrix.invertM(inv, 0, view, 0)) { eye[0] = inv[12]; eye[1] = inv[13]; eye[2] = inv[14] }
        val dx = eye[0] - p[0]; val dz = eye[2] - p[2]
        // The disc lies in XY with its face along +Z. This yaw turns that face toward the eye.
        val angle = Math.toDegrees(kotlin.math.atan2(dx.toDouble(), dz.toDouble())).toFloat()
        Matrix.rotateM(m, 0, angle, 0f, 1f, 0f)

        val vp = FloatArray(16); Matrix.multiplyMM(vp, 0, proj, 0, view, 0)
        val mvp = FloatArray(16); Matrix.multiplyMM(mvp, 0, vp, 0, m, 0)

        GLES30.glUseProgram(prog)
        GLES30.glEnable(GLES30.GL_BLEND); GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // Blending stays enabled after the draw, and depth test is turned back on regardless of
        // its prior state.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST) // always visible
        GLES30.glUniform4f(uColor, 0.40f, 0.78f, 1.0f, 0.95f)
        GLES30.glUniformMatrix4fv(uMVP, 1, false, mvp, 0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, ringVbo)
        GLES30.glEnableVertexAttribArray(aPos)
        GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, 12, 0)
        // The count matches the 22 vertices built in init.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, RING_SEG + 2)
        GLES30.glDisableVertexAttribArray(aPos)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    }

    companion object {
        private const val RING_SEG = 20
        private const val RING_R = 0.10f
        // Cursor pick radius around a seat's pick point.
        private const val PICK_RADIUS = 0.42f
        private const val CUSHION_H = 0.50f   // cushion top above seat floor (pick+pip anchor)
        /**
         * Seated eye, pick point and pip sit 1.10, 0.50 and 0.68 above the seat's y.
         */
        private const val EYE_H = 1.10f       // seated eye above seat floor
        private const val VS = """#version 300 es
            uniform mat4 uMVP;
            in vec3 aPos;
            void main() { gl_Position = uMVP * vec4(aPos, 1.0); }"""
        private const val FS = """#version 300 es
            precision mediump float;
            uniform vec4 uColor;
            out vec4 c;
            void main() { c = uColor; }"""
    }
}
