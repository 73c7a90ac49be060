package com.valsator.app

import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.max

private const val LOG_TAG = "ValsaTor"

// Base z step per unit of a zone's zMult.
private const val AMBIENT_BASE_Z_OFFSET = 0.01f

// Outer layer: wider, fainter and with a softer axial falloff.
private const val OUTER_SCALE_MULT = 1.55f
private const val OUTER_ALPHA_MULT = 0.4f
private const val OUTER_AXIAL_POWER = 1.4f

// Inner layer: tighter, full strength and with a sharper axial falloff.
private const val INNER_SCALE_MULT = 1.0f
private const val INNER_ALPHA_MULT = 1.0f
private const val INNER_AXIAL_POWER = 2.6f

// Temporal & color processing.
private const val ZONE_TEMPORAL_ALPHA = 0.88f
private const val ZONE_DESATURATION = 0.15f

// Alpha range for a zone, driven by its brightness.
private const val ZONE_ALPHA_MIN = 0.015f
private const val ZONE_ALPHA_MAX = 0.07f
private const val ZONE_ALPHA_INTENSITY_GAIN = 0.05f

private val AMBIENT_VERTEX_SHADER = "#version 300 es\nuniform mat4 uMVP;\nin vec3 aPosition;\nin vec2 aUV;\nout vec2 vUV;\nvoid main() {\n    vUV = aUV;\n    gl_Position = uMVP * vec4(aPosition, 1.0);\n}"

private val AMBIENT_FRAGMENT_SHADER = "#version 300 es\nprecision mediump float;\nuniform vec3 uColour;\nuniform float uAlpha;\nuniform vec2 uEmitDir;      // UV-space direction toward the screen\nuniform float uAxialPower;  // axial falloff exponent (inner=tight, outer=soft)\nin vec2 vUV;\nout vec4 fragColor;\nvoid main() {\n    // Directional emission: light is brightest at the edge of the quad\n    // facing the screen and fades linearly toward the far edge. This is\n    // what makes the atmosphere read as \"light spilling from the screen\"\n    // instead of a uniform coloured fog.\n    vec2 d = vUV - vec2(0.5);\n\n    // Axial coordinate along the emission axis: -0.5 at far edge,\n    // +0.5 at the edge nearest the screen. Re-mapped to 0..1 where 1 is\n    // closest to the screen.\n    float axial = dot(d, uEmitDir);\n    float t = clamp(0.5 + axial, 0.0, 1.0);\n    float axialFall = pow(t, uAxialPower);\n\n    // Perpendicular softness so the emitter fades toward its sides \u2014\n    // prevents the zone from reading as a hard rectangle. The axis\n    // perpendicular to uEmitDir is (-uEmitDir.y, uEmitDir.x).\n    vec2 perpDir = vec2(-uEmitDir.y, uEmitDir.x);\n    float perp = abs(dot(d, perpDir)) * 2.0; // 0 at centreline, 1 at side\n    float perpFall = 1.0 - smoothstep(0.15, 1.00, perp);\n    perpFall = pow(perpFall, 1.3);\n\n    float falloff = axialFall * perpFall;\n\n    vec3 colour = uColour * falloff;\n    float alpha = uAlpha * falloff;\n    fragColor = vec4(colour, alpha);\n}"

/**
 * AmbientFieldRenderer — Renders colour-matched glows on the left/right/top/bottom edges
 * of the screen in world space.
 *
 * Layering & lighting design:
 *   - Two concentric layers per edge: inner (tighter, brighter) and outer (softer, wider).
 *     Together they read as a directional "light bleeding from the screen" instead of a
 *     flat tinted rectangle.
 *   - Each zone has an emission direction in UV space that defines which edge of its own
 *     quad is brightest (the edge facing the screen). The fragment shader grades
 *     brightness along that axis and fades it perpendicular so edges never look hard.
 */
class AmbientFieldRenderer {

    private var shaderProgram = 0
    private var vbo = 0
    private var ebo = 0

    // Cached buffers
    private var vertexBuffer: FloatBuffer? = null
    private var indexBuffer: ShortBuffer? = null

    // Zone systems (4 zones: Left, Right, Top, Bottom)
    private val zoneLeft = AmbientZone(
        xOffset = -1.25f, yOffset = 0f, scaleX = 2.5f, scaleY = 2.8f, zMult = 2.5f,
        emitX = 1f, emitY = 0f
    )
    /**
     * Emits toward -x, which is toward the screen on the zone's inner side, mirroring zoneLeft.
     */
    private val zoneRight = AmbientZone(
        xOffset = 1.25f, yOffset = 0f, scaleX = 2.5f, scaleY = 2.8f, zMult = 2.5f,
        emitX = -1f, emitY = 0f
    )
    // Top band emits downward, into the screen.
    private val zoneTop = AmbientZone(
        xOffset = 0f, yOffset = 1.05f, scaleX = 3.0f, scaleY = 2.1f, zMult = 2.6f,
        emitX = 0f, emitY = -1f, strengthMult = 0.8f
    )
    // Bottom band emits upward, into the screen, at reduced strength.
    private val zoneBottom = AmbientZone(
        xOffset = 0f, yOffset = -1.05f, scaleX = 3.0f, scaleY = 2.1f, zMult = 2.6f,
        emitX = 0f, emitY = 1f, strengthMult = 0.55f
    )

    /**
     * Array order sets the draw order within each layer pass.
     */
    private val zones = arrayOf(zoneLeft, zoneRight, zoneTop, zoneBottom)

    fun init() {
        val vs = compileShader(GLES30.GL_VERTEX_SHADER, AMBIENT_VERTEX_SHADER)
        val fs = compileShader(GLES30.GL_FRAGMENT_SHADER, AMBIENT_FRAGMENT_SHADER)
        shaderProgram = linkProgram(vs, fs)
        // On failure no buffers are generated. render() then returns early because shaderProgram
        // stays 0.
        if (shaderProgram == 0) {
            Log.e(LOG_TAG, "AmbientFieldRenderer: shader compilation failed")
            return
        }

        val buffers = IntArray(2)
        GLES30.glGenBuffers(2, buffers, 0)
        vbo = buffers[0]
        ebo = buffers[1]

        buildQuadGeometry()
        Log.d(LOG_TAG, "AmbientFieldRenderer: initialized (multi-zone)")
    }

    fun release() {
        // Ids are zeroed after deletion, so calling release() twice deletes nothing a second time.
        if (vbo != 0 || ebo != 0) {
            GLES30.glDeleteBuffers(2, intArrayOf(vbo, ebo), 0)
            vbo = 0
            ebo = 0
        }
        if (shaderProgram != 0) {
            GLES30.glDeleteProgram(shaderProgram)
            shaderProgram = 0
        }
        vertexBuffer = null
        indexBuffer = null
    }

    private fun buildQuadGeometry() {
        // Unit quad centred on the origin, with rows of x, y, z, u, v. UV (0,0) is the bottom-left
        // corner, so v grows upward, matching the emitY signs of the zones.
        val verts = floatArrayOf(
            -0.5f,  0.5f, 0f, 0f, 1f,
            -0.5f, -0.5f, 0f, 0f, 0f,
             0.5f, -0.5f, 0f, 1f, 0f,
             0.5f,  0.5f, 0f, 1f, 1f
        )
        vertexBuffer = ByteBuffer.allocateDirect(verts.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .also {
                it.put(verts)
                // Rewinds to 0 so glBufferData copies the data from the start of the buffer.
                it.position(0)
            }

        // Two triangles, 0-1-2 and 0-2-3, share the diagonal 0-2. The draw call depends on this
        // count of 6 indices.
        val idx = shortArrayOf(0, 1, 2, 0, 2, 3)
        indexBuffer = ByteBuffer.allocateDirect(idx.size * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
            .also {
                it.put(idx)
                it.position(0)
            }

        // Needs vbo and ebo, so it must run after glGenBuffers in init().
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, verts.size * 4, vertexBuffer, GLES30.GL_STATIC_DRAW)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ebo)
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, idx.size * 2, indexBuffer, GLES30.GL_STATIC_DRAW)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    // ─── Color update ──────────────────────────────────────────────────────────

    fun updateAmbientColor(colours: FloatArray) {
        // The array holds 80 segments of 4 floats each (80 × 4 = 320). The four zone ranges below
        // cover segments 0..79 exactly once, so any other size is rejected before indexing.
        if (colours.size != AMBILIGHT_TOTAL_SEGMENTS * 4) {
            Log.e(LOG_TAG, "AmbientFieldRenderer: invalid colour array size ${colours.size}")
            return
        }

        // Left edge: segments 64..80
        updateZoneFromRange(zoneLeft, colours, 64, 80)

        // Right edge: segments 24..40
        updateZoneFromRange(zoneRight, colours, 24, 40)

        // Top edge: segments 0..24
        updateZoneFromRange(zoneTop, colours, 0, 24)

        // Bottom edge: segments 40..64
        updateZoneFromRange(zoneBottom, colours, 40, 64)
    }

    // Averages RGB over segments [startIdx, endIdx) (4 floats per segment) and eases the zone toward it.
    private fun updateZoneFromRange(zone: AmbientZone, colours: FloatArray, startIdx: Int, endIdx: Int) {
        var sumR = 0f; var sumG = 0f; var sumB = 0f
        val count = endIdx - startIdx
        // Guards the division by count below. An empty or reversed range leaves the zone
        // unchanged.
        if (count <= 0) return

        for (i in startIdx until endIdx) {
            // Only the first three floats of each segment are read. The fourth is skipped.
            val base = i * 4
            sumR += colours[base + 0]
            sumG += colours[base + 1]
            sumB += colours[base + 2]
        }

        val avgR = sumR / count
        val avgG = sumG / count
        val avgB = sumB / count

        // Slight desaturation keeps the bloom pleasant even for intense content.
        val luma = LUMA_R * avgR + LUMA_G * avgG + LUMA_B * avgB
        val outR = lerp(avgR, luma, ZONE_DESATURATION)
        val outG = lerp(avgG, luma, ZONE_DESATURATION)
        val outB = lerp(avgB, luma, ZONE_DESATURATION)

        // Soft alpha, clamped so decorative color stays subtle
        val brightness = max(outR, max(outG, outB)).coerceIn(0f, 1f)
        // With these constants the alpha rises from 0.015 at brightness 0 to 0.065 at brightness 1
        // (0.015 + 1 × 0.05). The clamp keeps it inside [ZONE_ALPHA_MIN, ZONE_ALPHA_MAX].
        val targetAlpha = (ZONE_ALPHA_MIN + brightness * ZONE_ALPHA_INTENSITY_GAIN)
            .coerceIn(ZONE_ALPHA_MIN, ZONE_ALPHA_MAX)

        // High decay (0.88) means slow immediate response, smoother follows
        zone.r = lerp(outR, zone.r, ZONE_TEMPORAL_ALPHA)
        zone.g = lerp(outG, zone.g, ZONE_TEMPORAL_ALPHA)
        zone.b = lerp(outB, zone.b, ZONE_TEMPORAL_ALPHA)
        zone.alpha = lerp(targetAlpha, zone.alpha, ZONE_TEMPORAL_ALPHA)
    }

    // ─── Render ────────────────────────────────────────────────────────────────

    /**
     * @param mvpMatrix Base MVP matrix
     * @param screenScale Base scale
     */
    fun render(mvpMatrix: FloatArray, screenScale: Float) {
        // Skips drawing entirely if init() failed or release() was called.
        if (shaderProgram == 0) return

        GLES30.glUseProgram(shaderProgram)
        GLES30.glEnable(GLES30.GL_BLEND)
        // Standard alpha blending so the ambient gradients are always visible
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        // Locations are looked up on every frame. A -1 location makes the matching glUniform call
        // a no-op.
        val uMVP = GLES30.glGetUniformLocation(shaderProgram, "uMVP")
        val uColour = GLES30.glGetUniformLocation(shaderProgram, "uColour")
        val uAlpha = GLES30.glGetUniformLocation(shaderProgram, "uAlpha")
        val uEmitDir = GLES30.glGetUniformLocation(shaderProgram, "uEmitDir")
        val uAxialPower = GLES30.glGetUniformLocation(shaderProgram, "uAxialPower")

        val aPosition = GLES30.glGetAttribLocation(shaderProgram, "aPosition")
        val aUV = GLES30.glGetAttribLocation(shaderProgram, "aUV")

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ebo)

        GLES30.glEnableVertexAttribArray(aPosition)
        // The stride of 20 bytes is 5 floats (x, y, z, u, v) × 4 bytes. UV starts at byte 12,
        // after the three position floats.
        GLES30.glVertexAttribPointer(aPosition, 3, GLES30.GL_FLOAT, false, 20, 0)

        GLES30.glEnableVertexAttribArray(aUV)
        GLES30.glVertexAttribPointer(aUV, 2, GLES30.GL_FLOAT, false, 20, 12)

        // Layered lighting: render the wider/softer outer layer first (underneath),
        // then the tighter/brighter inner layer on top so it defines the leading
        // edge of the light. Both layers reuse the same directional emission axis.
        for (zone in zones) {
            // Every outer layer is drawn before any inner layer, so inner glows blend on top of
            // all outer glows.
            renderZoneLayer(
                mvpMatrix, screenScale, zone,
                scaleMult = OUTER_SCALE_MULT,
                alphaMult = OUTER_ALPHA_MULT,
                axialPower = OUTER_AXIAL_POWER,
                uMVP = uMVP, uColour = uColour, uAlpha = uAlpha,
                uEmitDir = uEmitDir, uAxialPower = uAxialPower
            )
        }
        for (zone in zones) {
            renderZoneLayer(
                mvpMatrix, screenScale, zone,
                scaleMult = INNER_SCALE_MULT,
                alphaMult = INNER_ALPHA_MULT,
                axialPower = INNER_AXIAL_POWER,
                uMVP = uMVP, uColour = uColour, uAlpha = uAlpha,
                uEmitDir = uEmitDir, uAxialPower = uAxialPower
            )
        }

        // Restores the attribute, buffer and blend state so later draws in the frame are
        // unaffected.
        GLES30.glDisableVertexAttribArray(aPosition)
        GLES30.glDisableVertexAttribArray(aUV)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES30.glDisable(GLES30.GL_BLEND)
    }

    private fun renderZoneLayer(
        baseMvp: FloatArray,
        screenScale: Float,
        zone: AmbientZone,
        scaleMult: Float,
        alphaMult: Float,
        axialPower: Float,
        uMVP: Int,
        uColour: Int,
        uAlpha: Int,
        uEmitDir: Int,
        uAxialPower: Int
    ) {
        val zoneMvp = computeZoneMVP(baseMvp, screenScale, zone, scaleMult)
        GLES30.glUniformMatrix4fv(uMVP, 1, false, zoneMvp, 0)

        GLES30.glUniform3f(uColour, zone.r, zone.g, zone.b)
        // Example: bottom zone at alpha 0.065 on the outer layer gives 0.065 × 0.55 × 0.4 ≈
        // 0.0143.
        GLES30.glUniform1f(uAlpha, zone.alpha * zone.strengthMult * alphaMult)
        GLES30.glUniform2f(uEmitDir, zone.emitX, zone.emitY)
        GLES30.glUniform1f(uAxialPower, axialPower)

        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, 0)
    }

    private fun computeZoneMVP(baseMvp: FloatArray, baseScale: Float, zone: AmbientZone, scaleMult: Float): FloatArray {
        val localMatrix = FloatArray(16)
        Matrix.setIdentityM(localMatrix, 0)

        // Apply world-space offset; the z offset scales with the zone's depth multiplier
        val zOffset = zone.zMult * -AMBIENT_BASE_Z_OFFSET
        Matrix.translateM(localMatrix, 0, zone.xOffset, zone.yOffset, zOffset)

        // Apply scale (multiplied by the layer's scale factor)
        Matrix.scaleM(localMatrix, 0, zone.scaleX * scaleMult, zone.scaleY * scaleMult, 1f)

        val finalMvp = FloatArray(16)
        // base × local applies the zone transform first, then the caller's MVP.
        Matrix.multiplyMM(finalMvp, 0, baseMvp, 0, localMatrix, 0)
        return finalMvp
    }

    /**
     * Returns a when t is 0 and b when t is 1.
     */
    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    private fun compileShader(type: Int, src: String): Int {
        val shader = GLES30.glCreateShader(type)
        if (shader == 0) return 0
        GLES30.glShaderSource(shader, src)
        GLES30.glCompileShader(shader)
        val status = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e(LOG_TAG, "Ambient shader compilation failed:\n" + GLES30.glGetShaderInfoLog(shader))
            // A failed shader is deleted here, so 0 is the only failure value callers see.
            GLES30.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    private fun linkProgram(vs: Int, fs: Int): Int {
        val prog = GLES30.glCreateProgram()
        if (prog == 0) return 0
        GLES30.glAttachShader(prog, vs)
        GLES30.glAttachShader(prog, fs)
        GLES30.glLinkProgram(prog)
        // Attached shaders are only flagged; they go with the program.
        GLES30.glDeleteShader(vs); GLES30.glDeleteShader(fs)
        val status = IntArray(1)
        GLES30.glGetProgramiv(prog, GLES30.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e(LOG_TAG, "Ambient program linking failed:\n" + GLES30.glGetProgramInfoLog(prog))
            GLES30.glDeleteProgram(prog)
            return 0
        }
        return prog
    }
}
