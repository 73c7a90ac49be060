package com.valsator.app

import android.opengl.GLES30
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * True ambilight edge-glow renderer — dual-layer architecture.
 *
 * Renders 80 edge segments (24 top + 16 right + 24 bottom + 16 left) around the
 * screen panel as two concentric quad-strip layers:
 *
 *   INNER layer — hugging the screen panel, brighter, tighter.
 *   OUTER layer — scaled beyond the screen, dimmer, softer.
 *
 * Both layers use the same segment layout, so together they form a seamless
 * border geometry that looks like a realistic glow emanating off the TV edges.
 *
 * ## Vertex format
 *
 * Each vertex carries:
 *   - position (3 floats — x, y, z)
 *   - colour   (4 floats — R, G, B, A)
 *   - edgeUV   (1 float  — 0 at screen edge → 1 at outermost)
 *
 * Stride = 8 floats × 4 bytes = 32 bytes.
 *
 * ## Rendering
 *
 * A single triangle mesh per layer with additive blending.  The fragment shader
 * uses edgeUV to compute a glow falloff so the brightest colour is
 * concentrated at the screen edge and fades smoothly to transparency — creating
 * that bloom-like ambient-light effect.
 */

// ── Layer configuration constants ──────────────────────────────────────────

/** Offset of the inner glow edge from the screen edge, as a fraction of screen size. */
private const val AMBILIGHT_INNER_OVERLAP_RATIO = 0.01f

/** Extra distance added to the outer edge of every glow strip. */
private const val AMBILIGHT_EDGE_PADDING = 0.015f

/**
 * The outer layer is derived from the inner constants. Depth ratios are multiplied by the scale
 * value, the z offset by the Z value, and the brightness uniform by the brightness value.
 */
private const val OUTER_SCALE_MULTIPLIER       = 1.5f
private const val OUTER_Z_OFFSET_MULTIPLIER    = 1.8f
private const val OUTER_BRIGHTNESS_MULTIPLIER  = 0.45f

/** Inner layer brightness boost. */
private const val INNER_BRIGHTNESS_MULTIPLIER  = 1.4f

/** Depth offset of the inner glow layer, in metres. */
private const val AMBILIGHT_Z_OFFSET_M         = 0.010f   // 10 mm

/** Inner glow depth as fraction of screen dimension (6 % height / 5 % width). */
private const val INNER_TOP_BOTTOM_HEIGHT_RATIO = 0.06f
private const val INNER_LEFT_RIGHT_WIDTH_RATIO  = 0.05f

private const val LOG_TAG = "ValsaTor"

/** Vertex stride in floats: 3 (pos) + 4 (colour) + 1 (edgeUV) = 8 */
private const val VERTEX_TOTAL_COMPONENTS = 8
private const val VERTEX_POSITION_COMPONENTS = 3
private const val VERTEX_COLOR_COMPONENTS    = 4
private const val VERTEX_EDGE_UV_COMPONENTS  = 1

/** Byte offsets within each vertex. */
private const val OFFSET_POSITION  = 0
/**
 * 3 position floats × 4 bytes = 12. This must match VERTEX_POSITION_COMPONENTS.
 */
private const val OFFSET_COLOR     = 12    // 3 floats × 4 bytes
/**
 * 7 floats (3 position + 4 colour) × 4 bytes = 28.
 */
private const val OFFSET_EDGE_UV   = 28    // 7 floats × 4 bytes

/** Vertex struct size in bytes. */
private const val VERTEX_STRIDE_BYTES = VERTEX_TOTAL_COMPONENTS * 4   // 32

// ── GLSL Shaders ─────────────────────────────────────────────────────────────

/**
 * Vertex shader — passes per-vertex colour + edgeUV to the fragment stage.
 */
internal val AMBILIGHT_VERTEX_SHADER = """
#version 300 es
uniform mat4 uMVP;
in vec3 aPosition;
in vec4 aColor;
in float aEdgeUV;
out vec4 vColor;
out float vEdgeUV;
void main() {
    vColor = aColor;
    vEdgeUV = aEdgeUV;
    gl_Position = uMVP * vec4(aPosition, 1.0);
}
""".trimIndent()

/**
 * Fragment shader — applies the edge-UV glow falloff and the layer brightness.
 */
internal val AMBILIGHT_FRAGMENT_SHADER = """
#version 300 es
precision mediump float;
uniform float uBrightness;
uniform float uGlowSoftness;
in vec4 vColor;
in float vEdgeUV;
out vec4 fragColor;
void main() {
    // Compress UV range for wider glow distribution
    float uv = vEdgeUV * 0.75;
    
    // Invert: 0 at screen edge → 1 at outer edge
    float falloff = 1.0 - uv;
    
    // Smooth distribution across panel
    falloff = smoothstep(0.0, 1.0, falloff);
    
    // Layer-dependent softness (inner=1.0 tight, outer=0.45 soft)
    falloff = pow(falloff, uGlowSoftness);
    
    // More natural diffusion with squared falloff
    falloff *= falloff;
    
    // Clamp to valid range
    falloff = clamp(falloff, 0.0, 1.0);
    
    // Apply falloff to color
    vec3 color = vColor.rgb * falloff * uBrightness;
    
    fragColor = vec4(color, falloff);
}
""".trimIndent()

// ── Renderer ───────────────────────────────────────────────────────────────────

class AmbilightRenderer {

    private var shaderProgram: Int = 0

    // Inner layer buffers
    private var innerVbo: Int = 0
    private var innerEbo: Int = 0
    private var innerIndexCount: Int = 0
    private var innerVertexBuffer: FloatBuffer? = null
    private var innerIndexBuffer: ShortBuffer? = null

    // Outer layer buffers
    private var outerVbo: Int = 0
    private var outerEbo: Int = 0
    private var outerIndexCount: Int = 0
    private var outerVertexBuffer: FloatBuffer? = null
    private var outerIndexBuffer: ShortBuffer? = null

    // Track geometry validity for caching
    private var geometryDirty: Boolean = true
    // The -1 sentinel cannot match a real scale. geometryDirty starts true anyway, so the first
    // call always builds.
    private var lastScreenScale: Float = -1f
    private var lastScreenOffsetX: Float = 0f
    private var lastScreenOffsetY: Float = 0f

    /**
     * Per-edge vertex indices — tracks which vertex positions belong to each
     * of the 80 visible edge segments for colour updates.
     */
    private val segmentVertexIndices = IntArray(AMBILIGHT_TOTAL_SEGMENTS)

    fun init() {
        val vs = compileShader(GLES30.GL_VERTEX_SHADER, AMBILIGHT_VERTEX_SHADER)
        val fs = compileShader(GLES30.GL_FRAGMENT_SHADER, AMBILIGHT_FRAGMENT_SHADER)
        shaderProgram = linkProgram(vs, fs)
        // Flagged for deletion only: a linked program keeps its shaders until it is deleted.
        GLES30.glDeleteShader(vs); GLES30.glDeleteShader(fs)

        // If compilation or linking fails, no buffers are generated. render returns early because
        // shaderProgram stays 0.
        if (shaderProgram == 0) {
            Log.e(LOG_TAG, "AmbilightRenderer: shader compilation failed")
            return
        }

        // The four names are assigned in fixed order: inner VBO, inner EBO, outer VBO, outer EBO.
        // release deletes them as one array of four.
        val buffers = IntArray(4)
        GLES30.glGenBuffers(4, buffers, 0)
        innerVbo = buffers[0]
        innerEbo = buffers[1]
        outerVbo = buffers[2]
        outerEbo = buffers[3]

        Log.d(LOG_TAG, "AmbilightRenderer: initialized (dual-layer)")
    }

    fun release() {
        // glDeleteBuffers silently ignores the name 0, so a partly initialised set can be deleted
        // together.
        if (innerVbo != 0 || innerEbo != 0 || outerVbo != 0 || outerEbo != 0) {
            val arr = intArrayOf(innerVbo, innerEbo, outerVbo, outerEbo)
            GLES30.glDeleteBuffers(4, arr, 0)
            innerVbo = 0; innerEbo = 0; outerVbo = 0; outerEbo = 0
        }
        if (shaderProgram != 0) {
            GLES30.glDeleteProgram(shaderProgram)
            shaderProgram = 0
        }
        innerVertexBuffer = null
        innerIndexBuffer = null
        outerVertexBuffer = null
        outerIndexBuffer = null
        // The next init makes empty buffers, so the next buildGeometry uploads again.
        geometryDirty = true
    }

    // ── Geometry ────────────────────────────────────────────────────────────────

    /**
     * Rebuild both inner and outer border mesh when marked dirty or when the
     * screen scale or offset changes.
     * Uses ScreenGeometry for consistent dimensions.
     */
    fun buildGeometry(screenScale: Float, screenOffsetX: Float, screenOffsetY: Float) {
        // Positions are rebuilt only when dirty or when an argument changes. screenScale is used
        // only in this comparison and does not enter any vertex position. A NaN argument never
        // compares equal, so it forces a rebuild on every call.
        if (!geometryDirty && screenScale == lastScreenScale &&
            screenOffsetX == lastScreenOffsetX && screenOffsetY == lastScreenOffsetY) return

        lastScreenScale = screenScale
        lastScreenOffsetX = screenOffsetX
        lastScreenOffsetY = screenOffsetY

        val bounds = ScreenGeometry.bounds()
        val sw = bounds.width
        val sh = bounds.height

        // Build inner layer
        buildLayerGeometry(
            layerType = GlowLayerType.INNER,
            screenW = sw,
            screenH = sh,
            screenOffsetX = screenOffsetX,
            screenOffsetY = screenOffsetY,
            edgeHeightRatio = INNER_TOP_BOTTOM_HEIGHT_RATIO,
            edgeWidthRatio  = INNER_LEFT_RIGHT_WIDTH_RATIO,
            zOffset = AMBILIGHT_Z_OFFSET_M,
        )

        // Build outer layer (scaled beyond inner)
        val outerEdgeH = INNER_TOP_BOTTOM_HEIGHT_RATIO * OUTER_SCALE_MULTIPLIER
        // For the outer layer: edge depth is 0.06 × 1.5 = 0.09 of the height and 0.05 × 1.5 =
        // 0.075 of the width. Its z offset is 0.010 × 1.8 = 0.018 m.
        val outerEdgeW = INNER_LEFT_RIGHT_WIDTH_RATIO  * OUTER_SCALE_MULTIPLIER
        val outerZ     = AMBILIGHT_Z_OFFSET_M * OUTER_Z_OFFSET_MULTIPLIER

        buildLayerGeometry(
            layerType = GlowLayerType.OUTER,
            screenW = sw,
            screenH = sh,
            screenOffsetX = screenOffsetX,
            screenOffsetY = screenOffsetY,
            edgeHeightRatio = outerEdgeH,
            edgeWidthRatio  = outerEdgeW,
            zOffset = outerZ,
        )

        // The dirty flag is cleared only after both layers have been uploaded.
        geometryDirty = false
        Log.d(LOG_TAG, "AmbilightRenderer: dual-layer geometry built (${innerIndexCount / 3} + ${outerIndexCount / 3} tris)")
    }

    /**
     * Build one layer's vertex + index buffers.
     * All coordinates are relative to screen center — GPU transform handles scale/translate.
     */
    private fun buildLayerGeometry(
        layerType: GlowLayerType,
        screenW: Float,
        screenH: Float,
        screenOffsetX: Float,
        screenOffsetY: Float,
        edgeHeightRatio: Float,
        edgeWidthRatio: Float,
        zOffset: Float,
    ) {
        val verts = mutableListOf<Float>()
        val idxs  = mutableListOf<Short>()
        // Indices are 16-bit (GL_UNSIGNED_SHORT). One layer uses 80 × 4 = 320 vertices, well under
        // 32767. A much denser layout would overflow Short.
        var vi    = 0.toShort()          // running vertex index
        var segIdx = 0                     // current segment slot (only tracked on inner)

        /**
         * Emit a quad spanning four screen-space corners.
         * Each corner carries colour=(1,1,1,1) placeholder and an edgeUV value.
         * edgeUVs: 0 = inner edge, 1 = outer edge.
         */
        fun addSegment(
            x1: Float, y1: Float, x2: Float, y2: Float,
            x3: Float, y3: Float, x4: Float, y4: Float,
        ) {
            // Record vertex indices for colour updates (inner layer)
            if (layerType == GlowLayerType.INNER) {
                // Segment slots are filled only on the inner pass, and each layer emits exactly 80
                // segments. A segment past 80 would overflow this array.
                segmentVertexIndices[segIdx++] = verts.size / VERTEX_TOTAL_COMPONENTS
            }

            // Every vertex of a layer shares one depth. The inner layer sits at z = -0.010 and the
            // outer layer further out at z = -0.018.
            val z = -zOffset
            // Inner edge vertices (edgeUV = 0)
            verts.addAll(listOf(x1, y1, z, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f))
            verts.addAll(listOf(x2, y2, z, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f))
            // Outer edge vertices (edgeUV = 1)
            verts.addAll(listOf(x3, y3, z, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f))
            verts.addAll(listOf(x4, y4, z, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f))

            // Two triangles per quad: (v0, v1, v2) and (v1, v3, v2), where v0 and v1 are the inner
            // corners and v2 and v3 the outer ones. That gives 6 indices per segment, so 480
            // indices and 160 triangles per layer.
            idxs.addAll(listOf(vi, (vi + 1).toShort(), (vi + 2).toShort()))
            idxs.addAll(listOf((vi + 1).toShort(), (vi + 3).toShort(), (vi + 2).toShort()))
            vi = (vi + 4).toShort()
        }

        // ── TOP EDGE ──
        val topH = screenH * edgeHeightRatio
        val leftX  = -screenW * 0.5f

        // Segments run clockwise and this order defines the colour array layout. Indices 0–23 run
        // along the top from left to right, 24–39 down the right side, 40–63 along the bottom from
        // right to left, and 64–79 up the left side.
        val slotW = screenW / AMBILIGHT_SEGMENT_TOP
        val insetRatio = AMBILIGHT_INNER_OVERLAP_RATIO
        
        // Top edge - inner overlaps slightly into screen, outer extends outward
        val topInnerY = +screenH * 0.5f - screenH * insetRatio
        val topOuterY = +screenH * 0.5f + topH + AMBILIGHT_EDGE_PADDING

        for (i in 0 until AMBILIGHT_SEGMENT_TOP) {
            val x1 = leftX + i * slotW
            val x2 = x1 + slotW
            addSegment(
                x1, topInnerY, x2, topInnerY,   // inner: top-left, top-right
                x1, topOuterY, x2, topOuterY,   // outer: top-left, top-right
            )
        }

        // ── RIGHT EDGE ──
        val rightW = screenW * edgeWidthRatio
        val slotH = screenH / AMBILIGHT_SEGMENT_RIGHT
        val topY   = +screenH * 0.5f
        val botY   = -screenH * 0.5f
        
        // Right edge - inner starts just outside the screen, outer extends outward
        val rightInnerX = +screenW * 0.5f + screenW * insetRatio
        val rightOuterX = +screenW * 0.5f + rightW + AMBILIGHT_EDGE_PADDING

        for (i in 0 until AMBILIGHT_SEGMENT_RIGHT) {
            val y1 = topY - i * slotH
            val y2 = y1 - slotH
            addSegment(
                rightInnerX, y1, rightInnerX, y2,  // inner: right-top, right-bot (display)
                rightOuterX, y1, rightOuterX, y2,  // outer: right-top, right-bot (display)
            )
        }

        // ── BOTTOM EDGE ──
        // Bottom edge - inner overlaps slightly into screen, outer extends outward
        val bottomInnerY = -screenH * 0.5f + screenH * insetRatio
        // The bottom strip reuses topH, so it is as deep as the top strip.
        val bottomOuterY = -screenH * 0.5f - topH - AMBILIGHT_EDGE_PADDING

        for (i in 0 until AMBILIGHT_SEGMENT_BOTTOM) {
            val x1 = +screenW * 0.5f - i * slotW
            val x2 = x1 - slotW
            addSegment(
                x1, bottomInnerY, x2, bottomInnerY,  // inner: bot-right, bot-left (display)
                x1, bottomOuterY, x2, bottomOuterY,  // outer: bot-right, bot-left (display)
            )
        }

        // ── LEFT EDGE ──
        // Left edge - inner starts just outside the screen, outer extends outward
        val leftInnerX = -screenW * 0.5f - screenW * insetRatio
        val leftOuterX = -screenW * 0.5f - rightW - AMBILIGHT_EDGE_PADDING

        for (i in 0 until AMBILIGHT_SEGMENT_LEFT) {
            val y1 = botY + i * slotH
            val y2 = y1 + slotH
            addSegment(
                leftInnerX, y1, leftInnerX, y2,    // inner: left-bot, left-top (display)
                leftOuterX, y1, leftOuterX, y2,    // outer: left-bot, left-top (display)
            )
        }

        // ── Upload buffers ──
        when (layerType) {
            GlowLayerType.INNER -> {
                // GLES reads client memory through direct, native-order buffers. position(0) makes
                // GL read from the first float. The buffer is kept so updateColours can rewrite
                // the colours in place.
                innerVertexBuffer = ByteBuffer.allocateDirect(verts.size * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer().also { it.put(verts.toFloatArray()); it.position(0) }
                innerIndexBuffer = ByteBuffer.allocateDirect(idxs.size * 2)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer().also { it.put(idxs.toShortArray()); it.position(0) }
                innerIndexCount = idxs.size

                GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, innerVbo)
                // Vertex data is DYNAMIC_DRAW because colours are re-uploaded on every colour
                // update. Indices never change after a build, so they are STATIC_DRAW.
                GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, verts.size * 4,
                    innerVertexBuffer, GLES30.GL_DYNAMIC_DRAW)
                GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, innerEbo)
                GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, idxs.size * 2,
                    innerIndexBuffer, GLES30.GL_STATIC_DRAW)
            }
            GlowLayerType.OUTER -> {
                outerVertexBuffer = ByteBuffer.allocateDirect(verts.size * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer().also { it.put(verts.toFloatArray()); it.position(0) }
                outerIndexBuffer = ByteBuffer.allocateDirect(idxs.size * 2)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer().also { it.put(idxs.toShortArray()); it.position(0) }
                outerIndexCount = idxs.size

                GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, outerVbo)
                GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, verts.size * 4,
                    outerVertexBuffer, GLES30.GL_DYNAMIC_DRAW)
                GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, outerEbo)
                GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, idxs.size * 2,
                    outerIndexBuffer, GLES30.GL_STATIC_DRAW)
            }
        }

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    // ── Colour Updates ─────────────────────────────────────────────────────────

    /**
     * Update all 80 segments' colours with per-segment float RGBA data.
     * Applies to both the inner and the outer layer.
     */
    fun updateColours(colours: FloatArray) {
        // Exactly one RGBA quadruple per segment is required: 80 × 4 = 320 floats. Any other size
        // is logged, and both layers keep their previous colours.
        if (colours.size != AMBILIGHT_TOTAL_SEGMENTS * 4) {
            Log.e(LOG_TAG, "AmbilightRenderer: invalid colour array size ${colours.size}")
            return
        }

        // Update inner layer colours directly from the source data
        val iVb = innerVertexBuffer
        if (iVb != null) {
            updateLayerColours(iVb, colours, GlowLayerType.INNER)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, innerVbo)
            // GL reads from the buffer's current position, so it is reset to the start first.
            iVb.position(0)
            // The whole buffer is re-uploaded: capacity × 4 bytes, 320 × 8 × 4 = 10240 bytes per
            // layer. Before the first buildGeometry the buffer is null, so colour updates are
            // dropped.
            GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, iVb.capacity() * 4, iVb)
        }

        // Outer layer uses the same source colours, blended towards their luminance
        val oVb = outerVertexBuffer
        if (oVb != null) {
            updateLayerColours(oVb, colours, GlowLayerType.OUTER)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, outerVbo)
            oVb.position(0)
            GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, oVb.capacity() * 4, oVb)
        }

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
    }

    /**
     * Write colours into the given layer's vertex buffer at the correct positions.
     * Outer layer scales colours down and adds a quarter of their luminance.
     */
    private fun updateLayerColours(
        vbo: FloatBuffer,
        colours: FloatArray,
        layerType: GlowLayerType,
    ) {
        for (seg in 0 until AMBILIGHT_TOTAL_SEGMENTS) {
            val r = colours[seg * 4]
            val g = colours[seg * 4 + 1]
            val b = colours[seg * 4 + 2]
            // Alpha is copied unchanged to both layers. Under GL_ONE/GL_ONE blending it does not
            // weight the result.
            val a = colours[seg * 4 + 3]

            // Outer layer: 75 % of the colour plus a luminance floor
            val (cr, cg, cb) = if (layerType == GlowLayerType.OUTER) {
                // Rec. 709 luma weights are used here. For pure red (1, 0, 0): lum = 0.2126 and
                // floor = 0.0532, so the outer colour becomes (0.803, 0.053, 0.053). Saturated
                // colours drift slightly towards grey.
                val lum = LUMA_R * r + LUMA_G * g + LUMA_B * b
                val floor = lum * 0.25f
                val scale = 0.75f
                Triple(r * scale + floor, g * scale + floor, b * scale + floor)
            } else {
                Triple(r, g, b)
            }

            // Outer colours are written through the indices recorded for the inner layer. This
            // works only because both layers emit the same 80 segments in the same order with four
            // vertices each. Changing the segment layout of one layer alone would write colours
            // into the wrong vertices.
            val startVertex = segmentVertexIndices[seg]
            repeat(4) {
                // Colour follows the three position floats. For example, segment 1 starts at
                // vertex 4, so its first colour float is at (4 + 0) × 8 + 3 = 35, and its last
                // vertex's colour starts at (4 + 3) × 8 + 3 = 59.
                val idx = (startVertex + it) * VERTEX_TOTAL_COMPONENTS + VERTEX_POSITION_COMPONENTS
                vbo.put(idx, cr)
                vbo.put(idx + 1, cg)
                vbo.put(idx + 2, cb)
                vbo.put(idx + 3, a)
            }
        }
    }

    // ── Rendering ──────────────────────────────────────────────────────────────

    /**
     * Render both ambilight layers (inner bright → outer dim).
     *
     * The outer layer extends further beyond the screen and is drawn with a
     * dimmer brightness multiplier and a softer falloff.
     */
    fun render(mvpMatrix: FloatArray, brightness: Float = 1.0f) {
        // Drawing is skipped until the shader program is linked and at least one layer has been
        // built.
        if (shaderProgram == 0 || (innerIndexCount == 0 && outerIndexCount == 0)) return

        GLES30.glUseProgram(shaderProgram)

        // Additive blending — overlaps sum, creating natural glow intensity
        GLES30.glEnable(GLES30.GL_BLEND)
        // With GL_ONE/GL_ONE, fragment alpha does not weight the blend. The shader already
        // multiplies RGB by the falloff, so overlapping strips simply add.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE)

        val uMVP          = GLES30.glGetUniformLocation(shaderProgram, "uMVP")
        val uBrightness   = GLES30.glGetUniformLocation(shaderProgram, "uBrightness")
        val uGlowSoftness = GLES30.glGetUniformLocation(shaderProgram, "uGlowSoftness")
        val aPos    = GLES30.glGetAttribLocation(shaderProgram, "aPosition")
        val aColor  = GLES30.glGetAttribLocation(shaderProgram, "aColor")
        val aEdgeUV = GLES30.glGetAttribLocation(shaderProgram, "aEdgeUV")

        GLES30.glUniformMatrix4fv(uMVP, 1, false, mvpMatrix, 0)

        // ── Draw inner layer ──
        if (innerIndexCount > 0) {
            // The inner layer uses 1.4 × brightness with softness exponent 1.0. Overlap areas can
            // exceed 1.0 and saturate.
            GLES30.glUniform1f(uBrightness,   INNER_BRIGHTNESS_MULTIPLIER * brightness)
            GLES30.glUniform1f(uGlowSoftness, 1.0f)

            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, innerVbo)
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, innerEbo)

            GLES30.glEnableVertexAttribArray(aPos)
            GLES30.glVertexAttribPointer(aPos, VERTEX_POSITION_COMPONENTS,
                GLES30.GL_FLOAT, false, VERTEX_STRIDE_BYTES, OFFSET_POSITION)
            GLES30.glEnableVertexAttribArray(aColor)
            GLES30.glVertexAttribPointer(aColor, VERTEX_COLOR_COMPONENTS,
                GLES30.GL_FLOAT, false, VERTEX_STRIDE_BYTES, OFFSET_COLOR)
            GLES30.glEnableVertexAttribArray(aEdgeUV)
            GLES30.glVertexAttribPointer(aEdgeUV, VERTEX_EDGE_UV_COMPONENTS,
                GLES30.GL_FLOAT, false, VERTEX_STRIDE_BYTES, OFFSET_EDGE_UV)

            GLES30.glDrawElements(GLES30.GL_TRIANGLES, innerIndexCount, GLES30.GL_UNSIGNED_SHORT, 0)
        }

        // ── Draw outer layer ──
        if (outerIndexCount > 0) {
            // The outer layer is drawn second at 0.45 × brightness. Additive blending makes the
            // result independent of draw order.
            GLES30.glUniform1f(uBrightness,   brightness * OUTER_BRIGHTNESS_MULTIPLIER)
            // An exponent below 1 in pow raises the falloff everywhere. With 0.45 the outer layer
            // fades more gradually than the inner one.
            GLES30.glUniform1f(uGlowSoftness, 0.45f)

            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, outerVbo)
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, outerEbo)

            GLES30.glEnableVertexAttribArray(aPos)
            GLES30.glVertexAttribPointer(aPos, VERTEX_POSITION_COMPONENTS,
                GLES30.GL_FLOAT, false, VERTEX_STRIDE_BYTES, OFFSET_POSITION)
            GLES30.glEnableVertexAttribArray(aColor)
            GLES30.glVertexAttribPointer(aColor, VERTEX_COLOR_COMPONENTS,
                GLES30.GL_FLOAT, false, VERTEX_STRIDE_BYTES, OFFSET_COLOR)
            GLES30.glEnableVertexAttribArray(aEdgeUV)
            GLES30.glVertexAttribPointer(aEdgeUV, VERTEX_EDGE_UV_COMPONENTS,
                GLES30.GL_FLOAT, false, VERTEX_STRIDE_BYTES, OFFSET_EDGE_UV)

            GLES30.glDrawElements(GLES30.GL_TRIANGLES, outerIndexCount, GLES30.GL_UNSIGNED_SHORT, 0)
        }

        // Attributes, buffer bindings and blending are reset here so later draws do not inherit
        // this renderer's state.
        GLES30.glDisableVertexAttribArray(aPos)
        GLES30.glDisableVertexAttribArray(aColor)
        GLES30.glDisableVertexAttribArray(aEdgeUV)

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES30.glDisable(GLES30.GL_BLEND)
    }

    // ── Utility ────────────────────────────────────────────────────────────────

    /** Forces the next buildGeometry call to rebuild both meshes. */
    fun markDirty() {
        geometryDirty = true
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES30.glCreateShader(type)
        // glCreateShader returns 0 on failure, and 0 then propagates up as the failure value.
        if (shader == 0) return 0
        GLES30.glShaderSource(shader, source)
        GLES30.glCompileShader(shader)
        val status = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
        // A failed shader is deleted here, and the 0 it returns makes linking fail.
        if (status[0] == 0) {
            Log.e(LOG_TAG, "Ambilight shader compilation failed:\n${GLES30.glGetShaderInfoLog(shader)}")
            GLES30.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    private fun linkProgram(vertexShader: Int, fragmentShader: Int): Int {
        val program = GLES30.glCreateProgram()
        if (program == 0) return 0
        GLES30.glAttachShader(program, vertexShader)
        GLES30.glAttachShader(program, fragmentShader)
        GLES30.glLinkProgram(program)
        val status = IntArray(1)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e(LOG_TAG, "Ambilight program linking failed:\n${GLES30.glGetProgramInfoLog(program)}")
            GLES30.glDeleteProgram(program)
            return 0
        }
        return program
    }
}
