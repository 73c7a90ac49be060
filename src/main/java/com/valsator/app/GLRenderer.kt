package com.valsator.app

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.atan2

private const val LOG_TAG = "ValsaTor"

private val SCREEN_VS = """#version 300 es
in vec3 aPos; in vec2 aUv; uniform mat4 uMVP; out vec2 vUv;
void main(){ vUv = aUv; gl_Position = uMVP * vec4(aPos,1.0); }"""

private val SCREEN_FS = """#version 300 es
precision mediump float;
in vec2 vUv; uniform vec4 uColor; out vec4 o;
void main(){ o = uColor; }"""

/**
 * Draws the cinema scene: once per eye through the XR render manager in stereo, else once from the
 * head camera. The screen quad is 2.5 × 1.40625 m at [ScreenController.getScreenMatrix].
 */
class GLRenderer(
    private val context: Context,
    private val xr: XRApplicationManager,
    private val screen: ScreenController,
) : GLSurfaceView.Renderer {

    private var screenProgram = 0
    private val quad: FloatBuffer = floatBuffer(screenQuad(ScreenGeometryConfig.DEFAULT_SCREEN_WIDTH_METRES * 0.5f,
        ScreenGeometryConfig.DEFAULT_SCREEN_HEIGHT_METRES * 0.5f))
    private var viewportW = 1
    private var viewportH = 1

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        xr.onGlSurfaceCreated()
        screenProgram = buildProgram(SCREEN_VS, SCREEN_FS)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        Log.i(LOG_TAG, "GLRenderer: surface created, mode=${xr.xrRenderManager()?.renderMode ?: RenderMode.ANDROID_MONO}")
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewportW = width.coerceAtLeast(1); viewportH = height.coerceAtLeast(1)
        GLES30.glViewport(0, 0, viewportW, viewportH)
    }

    override fun onDrawFrame(gl: GL10?) {
        feedAudioPose(xr.headCamera().viewMatrix)
        val rm = xr.xrRenderManager()
        if (rm != null && rm.renderMode == RenderMode.XR_STEREO) {
            rm.renderStereoFrame { view, proj, eye -> drawScene(view, proj, eye) }
        } else {
            val cam = xr.headCamera()
            GLES30.glViewport(0, 0, viewportW, viewportH)
            GLES30.glClearColor(0f, 0f, 0f, 1f)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
            drawScene(cam.viewMatrix, monoProjection(cam), EyeType.HEAD)
        }
    }

    /** The head camera's projection, with its aspect replaced by the view's. */
    private fun monoProjection(cam: XrCamera): FloatArray {
        val p = cam.projectionMatrix.copyOf()
        p[0] = p[5] * viewportH / viewportW
        return p
    }

    /**
     * Tells the sound where the screen is: the azimuth of its centre (0 ahead, positive to the
     * right) and, for the cinema processor, the screen with its size in metres.
     */
    private fun feedAudioPose(view: FloatArray) {
        val model = screen.getScreenMatrix()
        val c = FloatArray(4)
        Matrix.multiplyMV(c, 0, view, 0, floatArrayOf(model[12], model[13], model[14], 1f), 0)
        SpatialAudioState.azimuthRad = atan2(c[0].toDouble(), -c[2].toDouble())
        val width = ScreenGeometryConfig.DEFAULT_SCREEN_WIDTH_METRES * screen.currentScale
        val height = ScreenGeometryConfig.DEFAULT_SCREEN_HEIGHT_METRES * screen.currentScale
        // Side speakers at the listener's depth, rear ones behind it.
        val listenerDepth = screen.currentDistance
        CinemaAudioExperiment.poseListener?.update(view, model, width, height, listenerDepth, listenerDepth + REAR_SPEAKER_BEHIND_M)
    }

    private fun drawScene(view: FloatArray, proj: FloatArray, eye: EyeType) {
        drawScreen(view, proj)
    }

    private fun drawScreen(view: FloatArray, proj: FloatArray) {
        if (screenProgram == 0) return
        val mvp = mvp(proj, view, screen.getScreenMatrix())
        GLES30.glUseProgram(screenProgram)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(screenProgram, "uMVP"), 1, false, mvp, 0)
        GLES30.glUniform4f(GLES30.glGetUniformLocation(screenProgram, "uColor"), 0.12f, 0.12f, 0.14f, 1f)
        drawQuad(screenProgram)
    }

    private fun drawQuad(program: Int) {
        val aPos = GLES30.glGetAttribLocation(program, "aPos")
        val aUv = GLES30.glGetAttribLocation(program, "aUv")
        quad.position(0)
        GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, 20, quad)
        GLES30.glEnableVertexAttribArray(aPos)
        if (aUv >= 0) {
            quad.position(3)
            GLES30.glVertexAttribPointer(aUv, 2, GLES30.GL_FLOAT, false, 20, quad)
            GLES30.glEnableVertexAttribArray(aUv)
        }
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    companion object {
        private const val REAR_SPEAKER_BEHIND_M = 1.5f

        /** Four vertices (x, y, z, u, v) of a quad centred at the origin, as a triangle strip. */
        fun screenQuad(halfW: Float, halfH: Float) = floatArrayOf(
            -halfW, -halfH, 0f, 0f, 1f,
            halfW, -halfH, 0f, 1f, 1f,
            -halfW, halfH, 0f, 0f, 0f,
            halfW, halfH, 0f, 1f, 0f,
        )

        fun floatBuffer(a: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(a.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(a); position(0) }

        fun mvp(proj: FloatArray, view: FloatArray, model: FloatArray): FloatArray {
            val vm = FloatArray(16); val out = FloatArray(16)
            Matrix.multiplyMM(vm, 0, view, 0, model, 0)
            Matrix.multiplyMM(out, 0, proj, 0, vm, 0)
            return out
        }

        fun buildProgram(vs: String, fs: String): Int {
            val p = GLES30.glCreateProgram()
            if (p == 0) return 0
            GLES30.glAttachShader(p, compile(GLES30.GL_VERTEX_SHADER, vs))
            GLES30.glAttachShader(p, compile(GLES30.GL_FRAGMENT_SHADER, fs))
            GLES30.glLinkProgram(p)
            val ok = IntArray(1)
            GLES30.glGetProgramiv(p, GLES30.GL_LINK_STATUS, ok, 0)
            if (ok[0] == 0) Log.e(LOG_TAG, "GLRenderer link error: ${GLES30.glGetProgramInfoLog(p)}")
            return p
        }

        private fun compile(type: Int, src: String): Int {
            val s = GLES30.glCreateShader(type)
            GLES30.glShaderSource(s, src)
            GLES30.glCompileShader(s)
            val ok = IntArray(1)
            GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) Log.e(LOG_TAG, "GLRenderer shader error: ${GLES30.glGetShaderInfoLog(s)}")
            return s
        }
    }
}
