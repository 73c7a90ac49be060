/*
 * Projects a blurred copy of a virtual screen onto proxy quads for the room's walls, floors and
 * ceilings so they glow in the screen's colours. uploadPlanes turns incoming six-vertex quads into
 * ProxyPlane records, sorts them by normal direction and builds two static buffers: a fill mesh
 * (position, normal, UV) and an outline line list, both ordered walls, then floors, then ceilings.
 * Each frame, update copies the screen pose from a ScreenController, and only in debug mode casts
 * rays from the screen's edges against the planes. render then draws either the debug overlay and
 * HUD, or an optional grey tint followed by the per-fragment glow pass. init must run on a thread
 * with a current GLES 3 context before uploadPlanes or render; until then the handles are 0 and
 * render returns at once.
 */
package com.valsator.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.opengl.GLES30
import android.opengl.GLUtils
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

// AmbilightProjector — room glow via proxy-plane rendering.
//
// Each room surface (wall / floor / ceiling) is drawn as a quad covering its
// entire estimated extent. The fragment shader computes, per VISIBLE PIXEL on
// that surface:
//
//   • Lambertian incidence — angle between surface normal and the direction
//     toward the virtual screen. Surfaces oriented toward the light glow
//     brightly; oblique surfaces are dim, creating natural depth.
//
//   • Dual-layer Gaussian falloff — a tight near-bloom element blended with
//     a wide atmospheric spread.
//
//   • Per-surface spatial UV — each surface maps screen colours at its own
//     position, so a wall directly left of the screen shows the left colours
//     while a wall to the right shows the right colours.
//
//   • Stochastic UV jitter — a spatial noise offset is added per-fragment in
//     world space before the blurred texture lookup, turning mip-level
//     contour lines into high-frequency grain.
//
//   • 5-tap cross-blur at the mip bias level, blended with the room average
//     (top mip level) more strongly with distance from the screen.
//
//   • Saturation boost and luminance-based tone-map driven by the Vividness
//     setting.
class AmbilightProjector {
    /**
     * Set by uploadPlanes from the Y of the plane's normal; the order WALL, FLOOR, CEILING is also
     * the order panels are packed into the fill and outline buffers.
     */
    enum class PlaneType { WALL, FLOOR, CEILING }

    /**
     * Plane counts come from uploadPlanes and ray counts from update's debug pass; renderHUD
     * prints them.
     */
    data class DebugStats(val walls: Int, val floors: Int, val ceilings: Int,
                          val raysHit: Int, val totalRays: Int)

    /**
     * uploadPlanes resets the ray fields to 0, and update overwrites them only when the debug ray
     * cast runs, so with debug off they keep their last values.
     */
    var lastDebugStats = DebugStats(0, 0, 0, 0, 0)
        private set

    // Per-plane: centre, normal, half-extents, and two axes spanning the surface.
    private data class ProxyPlane(
        val cx: Float, val cy: Float, val cz: Float,
        val nx: Float, val ny: Float, val nz: Float,   // normal
        val rx: Float, val ry: Float, val rz: Float,   // right axis
        val ux: Float, val uy: Float, val uz: Float,   // up axis
        val halfW: Float, val halfH: Float,
        val type: PlaneType
    )
    /**
     * Planes are in stage space as uploaded; SpotHit.planeIdx indexes this list, so it must not
     * change between update and the debug draw that reads the hits.
     */
    private val planes = mutableListOf<ProxyPlane>()

    /**
     * Screen centre defaults until the first update call; the shader compares it with positions
     * after uStageToLocal, so it is in that same space.
     */
    private var scrX = 0f; private var scrY = 0f; private var scrZ = -2f
    /**
     * Defaults equal SCREEN_W_HALF and SCREEN_H_HALF, i.e. the half-size at scale 1.
     */
    private var scrHw = 1.25f; private var scrHh = 0.703f

    // Tuning knobs
    var intensity       = 0.80f   // overall wall glow brightness
    /**
     * Clamped to 0.3..4.0 before upload; the shader scales squared distance by 1.1× and 0.16× of
     * it, e.g. at 1.8 and 0.5 m the near term is exp(-0.25×1.98) ≈ 0.61.
     */
    var falloffRate     = 1.80f   // spread/bloom control: ~0.5 = wide wall wash, ~4.0 = tight bloom (Environment Spread settings slider)
    /**
     * Passed straight to textureLod, so it only blurs if the texture given to render has a mip
     * chain at least this deep.
     */
    var mipBias         = 4.5f    // LOD level sampled from the blurred texture
    /**
     * The shader fades glow between 0.45×maxDist and maxDist, so at 4.0 the fade starts 1.8 m from
     * the screen rectangle and reaches zero at 4 m.
     */
    var maxDist         = 4.0f    // max metres a surface can be from the screen and still glow
    /**
     * Used as the alpha of renderCanvas's grey pass; any value <= 0 skips that pass entirely.
     */
    var ambientBaseline = 0f      // 0 = off (production default); raise to fill the whole fill-mesh with a flat grey tint
    /**
     * When true, render draws only the debug overlay and HUD, and update performs the ray cast.
     */
    var debugEnabled    = false

    // GL handles
    private var planeProg = 0; private var dbgProg = 0; private var hudProg = 0
    /**
     * All zero until init creates them and again after release; every draw path checks the ones it
     * needs before issuing GL calls.
     */
    private var fillVbo = 0; private var dbgVbo = 0; private var dynVbo = 0; private var hudVbo = 0; private var hudTexId = 0

    // Stage → local transform applied to the proxy planes for the debug ray cast
    var stageToLocalMatrix = FloatArray(16).also {
        // Starts as identity; only the CPU ray cast in update and the hit markers in
        // buildAndUploadDynDebug read it, while render receives its own stage-to-local matrix as
        // an argument.
        android.opengl.Matrix.setIdentityM(it, 0)
    }

    // Debug geometry — visualised on screen when debugEnabled
    private data class DebugRay(val ox: Float, val oy: Float, val oz: Float, val tx: Float, val ty: Float, val tz: Float, val didHit: Boolean)
    /**
     * planeIdx indexes planes; distFalloff is (1 − t/MAX_RAY_M)², e.g. a hit at t = 3 m gives 0.5²
     * = 0.25.
     */
    private data class SpotHit(val planeIdx: Int, val hx: Float, val hy: Float, val hz: Float,
                                val uvX: Float, val uvY: Float, val distFalloff: Float)
    /**
     * At most one hit per ray, so at most 64 entries per frame with SAMPLES_PER_EDGE = 16.
     */
    private val hits = ArrayList<SpotHit>(256)
    /**
     * One ray per edge sample, 4 × 16 = 64 per frame, matching the initial capacity.
     */
    private val debugRays = ArrayList<DebugRay>(64)
    /**
     * Vertex counts for each type's outline lines in dbgVbo; each plane contributes 8 vertices (4
     * segments).
     */
    private var dbgWallVerts = 0; private var dbgFloorVerts = 0; private var dbgCeilVerts = 0
    /**
     * First vertex of the floor and ceiling outline groups, set by buildDebugGeometry right after
     * the walls and floors are written.
     */
    private var dbgFloorOff = 0; private var dbgCeilOff = 0

    // Fill-mesh VBO layout: [wall panels][floor panels][ceiling panels]
    // Each panel is drawn with its own glDrawArrays; groups can use different uniforms (colour).
    // 4 verts per panel, stride 8 floats (pos3 + nor3 + uv2).
    private var fillWallPanels = 0; private var fillFloorPanels = 0; private var fillCeilPanels = 0
    /**
     * With 3 wall panels the floor group starts at vertex 12.
     */
    private fun fillFloorVertOff() = fillWallPanels * 4
    /**
     * With 3 walls and 2 floors the ceiling group starts at vertex (3+2)×4 = 20.
     */
    private fun fillCeilVertOff() = (fillWallPanels + fillFloorPanels) * 4

    companion object {
        private const val LOG_TAG              = "ValsaTor"
        /**
         * Four edges × 16 samples = 64 rays per debug frame.
         */
        const val SAMPLES_PER_EDGE             = 16      // ray origins sampled per screen edge
        /**
         * Hits farther than this are rejected by rayPlaneHit, and missed rays are drawn this long.
         */
        private const val MAX_RAY_M            = 6.0f   // max ray length in metres
        /**
         * At scale 1 the screen is 2.5 m wide and 1.406 m tall, roughly 16:9.
         */
        private const val SCREEN_W_HALF        = 1.25f
        private const val SCREEN_H_HALF        = 0.703f
        /**
         * HUD quad size in metres and the pixel size of the bitmap drawn onto it.
         */
        private const val HUD_W = 0.60f; private const val HUD_H = 0.20f
        private const val HUD_TEX_W = 512; private const val HUD_TEX_H = 160

        // Interleaved vertex buffer: pos3 + nor3 + uv2 = 8 floats per vertex
        private const val VERT_STRIDE_F  = 8      // floats per vertex
        /**
         * 8 floats × 4 bytes = 32 bytes per fill vertex.
         */
        private const val VERT_STRIDE_B  = 32     // bytes per vertex

        /**
         * 3 position floats × 4 bytes = 12.
         */
        private const val NORMAL_OFFSET_B = 12    // byte offset of aNormal  (after pos3)
        /**
         * (3 + 3) floats × 4 bytes = 24.
         */
        private const val UV_OFFSET_B     = 24    // byte offset of aUV      (after pos3+nor3)

        /**
         * Each panel is drawn as its own 4-vertex triangle strip.
         */
        private const val VERTS_PER_PANEL = 4     // quad = 4 vertices (2 triangles)
    }

    /**
     * Compiles the three shader programs and reserves buffer and texture names; no data is
     * uploaded here, so uploadPlanes must follow before anything is drawn.
     */
    fun init() {
        planeProg = buildProg(PLANE_VERT, PLANE_FRAG)
        dbgProg   = buildProg(DBG_VERT, DBG_FRAG)
        hudProg   = buildProg(HUD_VERT, HUD_FRAG)
        val vbos = IntArray(4); GLES30.glGenBuffers(4, vbos, 0)
        fillVbo = vbos[0]; dbgVbo = vbos[1]; dynVbo = vbos[2]; hudVbo = vbos[3]
        // Only the texture name is created here; renderHUD supplies its storage and parameters
        // each frame.
        val t = IntArray(1); GLES30.glGenTextures(1, t, 0); hudTexId = t[0]
    }

    /**
     * Deletes the GL objects and clears CPU lists; the panel counters are not reset, but every
     * draw path checks fillVbo or dbgVbo first.
     */
    fun release() {
        if (planeProg != 0) { GLES30.glDeleteProgram(planeProg); planeProg = 0 }
        if (dbgProg   != 0) { GLES30.glDeleteProgram(dbgProg);   dbgProg   = 0 }
        if (hudProg   != 0) { GLES30.glDeleteProgram(hudProg);   hudProg   = 0 }
        // glDeleteBuffers silently ignores zero names, so a second release deletes nothing.
        GLES30.glDeleteBuffers(4, intArrayOf(fillVbo, dbgVbo, dynVbo, hudVbo), 0)
        if (hudTexId != 0) { GLES30.glDeleteTextures(1, intArrayOf(hudTexId), 0); hudTexId = 0 }
        fillVbo = 0; dbgVbo = 0; dynVbo = 0; hudVbo = 0
        planes.clear(); hits.clear(); debugRays.clear()
    }

    // uploadPlanes ────────────────────────────────────────────────────────────────
    // 18 floats/plane = 6 vertices × xyz; normals use the same per-plane stride.
    // uvs: ignored — spatial color correspondence is handled per-fragment in the shader
    //      (vUV computed from position vs. screen center/size).
    fun uploadPlanes(vertices: FloatArray, normals: FloatArray, @Suppress("UNUSED_PARAMETER") uvs: FloatArray? = null) {
        // Expects each plane as 18 floats (6 vertices × xyz) with a normal array of at least the
        // same length; vertex 0→1 is taken as the width edge and vertex 0→5 as the height edge.
        planes.clear()
        // Integer division drops a trailing partial plane, e.g. 40 floats give 2 planes.
        val n = vertices.size / 18  // 6 vertices/plane × 3 floats = 18 floats per plane
        for (i in 0 until n) {
            val vi = i * 18
            val v0x=vertices[vi+0]; val v0y=vertices[vi+1]; val v0z=vertices[vi+2]
            val v1x=vertices[vi+3]; val v1y=vertices[vi+4]; val v1z=vertices[vi+5]
            val v3x=vertices[vi+15]; val v3y=vertices[vi+16]; val v3z=vertices[vi+17]
            // The centre is the mean of vertices 0, 1, 2 and 5.
            val cx=(v0x+v1x+vertices[vi+6]+v3x)*0.25f; val cy=(v0y+v1y+vertices[vi+7]+v3y)*0.25f; val cz=(v0z+v1z+vertices[vi+8]+v3z)*0.25f
            val ex=v1x-v0x; val ey=v1y-v0y; val ez=v1z-v0z; val el=sqrt(ex*ex+ey*ey+ez*ez)
            // Edges shorter than 1 cm would make the normalised axis unstable, so such planes are
            // skipped.
            if (el < 0.01f) continue
            // Right axis: vertex 0 → vertex 1
            val rx=ex/el; val ry=ey/el; val rz=ez/el
            val fx=v3x-v0x; val fy=v3y-v0y; val fz=v3z-v0z; val fl=sqrt(fx*fx+fy*fy+fz*fz)
            if (fl < 0.01f) continue
            // Up axis: vertex 0 → vertex 5 (may not be perpendicular)
            val ux=fx/fl; val uy=fy/fl; val uz=fz/fl
            // Only the first vertex's normal is read; the other five are ignored.
            val nx=normals[vi+0]; val ny=normals[vi+1]; val nz=normals[vi+2]
            val nl=sqrt(nx*nx+ny*ny+nz*nz)
            // A near-zero normal is kept as it is rather than divided, and with Y below 0.70 it
            // lands in WALL.
            val snx=if(nl>1e-6f) nx/nl else nx; val sny=if(nl>1e-6f) ny/nl else ny; val snz=if(nl>1e-6f) nz/nl else nz
            val hw = el*0.5f; val hh = fl*0.5f
            // Planes narrower or shorter than 20 cm (half-extent 0.1 m) are dropped.
            if (hw < 0.1f || hh < 0.1f) continue
            // Classify by the normal's Y component: floors ≈ +Y, ceilings ≈ -Y, walls ≈ 0
            val type = when { sny > 0.70f -> PlaneType.FLOOR; sny < -0.70f -> PlaneType.CEILING; else -> PlaneType.WALL }
            // Because the up axis is not forced perpendicular to the right axis, the stored quad
            // can be a parallelogram.
            planes.add(ProxyPlane(cx,cy,cz, snx,sny,snz, rx,ry,rz, ux,uy,uz, hw,hh, type))
        }
        val wc = planes.count{it.type==PlaneType.WALL}; val fc = planes.count{it.type==PlaneType.FLOOR}; val cc = planes.count{it.type==PlaneType.CEILING}
        Log.i(LOG_TAG, "AmbilightProjector: ${planes.size} planes (W=$wc F=$fc C=$cc)")
        // Ray counts are zeroed because the hits from the old plane list no longer apply.
        lastDebugStats = DebugStats(wc, fc, cc, 0, 0)
        // Both builders upload to buffers created by init, so this call has to happen on the GL
        // thread after init.
        buildFillGeometry()
        buildDebugGeometry()
    }

    // update ───────────────────────────────────────────────────────────────────────
    // Tracks the screen pose; in debug mode ray-casts screen-edge points against planes.
    fun update(sc: ScreenController) {
        // Only the first three elements of the returned array are used as the screen centre.
        val pos = sc.getScreenPosition()
        scrX = pos[0]; scrY = pos[1]; scrZ = pos[2]
        // Screen half-extents scale with sc.currentScale.
        scrHw = sc.currentScale * SCREEN_W_HALF
        scrHh = sc.currentScale * SCREEN_H_HALF
        // Cleared on every call so debug rays vanish as soon as debug mode is switched off.
        hits.clear(); debugRays.clear()
        // Returning here leaves lastDebugStats' ray fields at their previous values.
        if (!debugEnabled || planes.isEmpty()) return

        val numEdges = 4
        // Samples sit at the midpoints t = (k + 0.5)/16, so k = 0 gives t ≈ 0.031 and no sample
        // falls exactly on a corner.
        for (edge in 0 until numEdges) for (k in 0 until SAMPLES_PER_EDGE) {
            // Destructures SamplePoint's five components by position.
            val (ox,oy,oz,uvX,uvY) = edgeSample(edge, (k+0.5f)/SAMPLES_PER_EDGE, scrX, scrY, scrZ, scrHw, scrHh)
            // edgeSample sets the origin's z to scrZ, so every ray points outward from the screen
            // centre within the screen's own plane; length is near zero only if the screen scale
            // is zero.
            val dx=ox-scrX; val dy=oy-scrY; val dz=oz-scrZ; val len=sqrt(dx*dx+dy*dy+dz*dz); if(len<1e-4f) continue
            val rdx=dx/len; val rdy=dy/len; val rdz=dz/len
            // Each plane is moved into local space with this matrix for every ray, so the cost is
            // 64 × planes transforms per frame.
            val m = stageToLocalMatrix
            var bestT = Float.MAX_VALUE; var best: SpotHit? = null
            planes.forEachIndexed { idx, plane ->
                val (cx,cy,cz) = xfPoint(m, plane.cx, plane.cy, plane.cz)
                val (nx,ny,nz) = xfDir(m, plane.nx, plane.ny, plane.nz)
                val (rx,ry,rz) = xfDir(m, plane.rx, plane.ry, plane.rz)
                val (ux,uy,uz) = xfDir(m, plane.ux, plane.uy, plane.uz)
                // Only the nearest hit over all planes is kept for each ray.
                rayPlaneHit(ox, oy, oz, rdx, rdy, rdz,
                    plane.copy(cx=cx,cy=cy,cz=cz, nx=nx,ny=ny,nz=nz, rx=rx,ry=ry,rz=rz, ux=ux,uy=uy,uz=uz))?.let { (t, hx, hy, hz) ->
                    if (t < bestT) {
                        // For example, t = 3 m gives f = 0.5 and a stored falloff of 0.25.
                        val f = 1f - (t / MAX_RAY_M).coerceIn(0f, 1f); val fl = f*f
                        bestT = t; best = SpotHit(idx, hx, hy, hz, uvX, uvY, fl)
                    }
                }
            }
            // Hit rays end at the hit point and are recorded along with the SpotHit used for the
            // markers.
            best?.let { hits.add(it); debugRays.add(DebugRay(ox, oy, oz, it.hx, it.hy, it.hz, true)) }
            // Missed rays are drawn at full MAX_RAY_M length in the same direction.
            if (best == null) debugRays.add(DebugRay(ox, oy, oz, ox+rdx*MAX_RAY_M, oy+rdy*MAX_RAY_M, oz+rdz*MAX_RAY_M, false))
        }
        // totalRays counts all 64 samples, including any skipped for zero length.
        lastDebugStats = lastDebugStats.copy(raysHit = hits.size, totalRays = numEdges * SAMPLES_PER_EDGE)
    }

    // render ───────────────────────────────────────────────────────────────────────
    fun render(vpMatrix: FloatArray, blurredTexId: Int, stageToLocal: FloatArray) {
        // A zero program means init has not run or release has been called.
        if (planeProg == 0) return
        // Pre-multiply VP × stageToLocal on CPU
        val vpStage = FloatArray(16)
        // vpStage maps stage-space vertices straight to clip space; the fill and outline buffers
        // hold stage-space positions, so their passes use it.
        android.opengl.Matrix.multiplyMM(vpStage, 0, vpMatrix, 0, stageToLocal, 0)
        // Debug mode replaces the glow entirely and runs even without a blurred texture.
        if (debugEnabled) { renderDebug(vpStage, vpMatrix); return }
        if (blurredTexId == 0 || planes.isEmpty()) return
        // The grey tint goes first with ordinary alpha blending, so the glow pass's MAX blend lays
        // its colour over the tinted result.
        renderCanvas(vpStage)
        renderPlaneProjection(vpMatrix, blurredTexId, stageToLocal)
    }

    // ── renderCanvas ──────────────────────────────────────────────────────────────
    // Draws a flat dark-grey pass on all fill geometry with standard alpha blending
    // (alpha = ambientBaseline), tinting the passthrough behind the matched surfaces.
    // Runs before the glow pass. Disabled when ambientBaseline <= 0 (production default).
    private fun renderCanvas(vpMatrix: FloatArray) {
        val n = fillWallPanels + fillFloorPanels + fillCeilPanels
        // Skips when no geometry exists or ambientBaseline is zero or negative.
        if (dbgProg == 0 || fillVbo == 0 || n == 0 || ambientBaseline <= 0f) return

        GLES30.glUseProgram(dbgProg)
        val lVP  = GLES30.glGetUniformLocation(dbgProg, "uVP")
        val lCol = GLES30.glGetUniformLocation(dbgProg, "uCol")
        val lPos = GLES30.glGetAttribLocation(dbgProg, "aPos")
        GLES30.glUniformMatrix4fv(lVP, 1, false, vpMatrix, 0)
        // Dark neutral grey: fills the matched surfaces with a flat tint instead of leaving
        // them as raw passthrough.  Alpha = ambientBaseline so it blends over passthrough.
        GLES30.glUniform4f(lCol, 0.15f, 0.15f, 0.15f, ambientBaseline)
        // Standard over blending: with alpha 0.3 each pixel becomes 0.3×0.15 + 0.7×(what was
        // there).
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // All four channels are written here, so the destination alpha is blended too, unlike in
        // the glow pass.
        GLES30.glColorMask(true, true, true, true)
        // Depth testing is off so the panels draw over the room mesh whatever its depth values.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, fillVbo)
        GLES30.glEnableVertexAttribArray(lPos)
        // Only position is read; the 32-byte stride steps over each vertex's normal and UV.
        GLES30.glVertexAttribPointer(lPos, 3, GLES30.GL_FLOAT, false, VERT_STRIDE_B, 0)
        // Each panel gets its own draw because one strip across all the vertices would join
        // neighbouring panels with stray triangles.
        for (i in 0 until fillWallPanels)    GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, i*VERTS_PER_PANEL + 0,             VERTS_PER_PANEL)
        for (i in 0 until fillFloorPanels)   GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, i*VERTS_PER_PANEL + fillFloorVertOff(), VERTS_PER_PANEL)
        for (i in 0 until fillCeilPanels)    GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, i*VERTS_PER_PANEL + fillCeilVertOff(),  VERTS_PER_PANEL)
        GLES30.glDisableVertexAttribArray(lPos)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glDisable(GLES30.GL_BLEND)
        // Depth testing is switched on at the end whether or not it was on before this pass.
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    }

    // ── renderPlaneProjection ─────────────────────────────────────────────────────
    // Renders each proxy plane as a quad (same geometry as fill-mesh but with the
    // AMBILIGHT shader) with MAX blending (ONE, ONE).
    // The shader computes per-fragment: Lambertian + dual-layer Gaussian + UV jitter.
    private fun renderPlaneProjection(vpMatrix: FloatArray, blurredTexId: Int, stageToLocal: FloatArray) {
        val n = fillWallPanels + fillFloorPanels + fillCeilPanels
        // Skips when there is no program, no buffer or no panel.
        if (planeProg == 0 || fillVbo == 0 || n == 0) return

        GLES30.glUseProgram(planeProg)
        // Uniform locations are looked up again on every frame.
        val lVP        = GLES30.glGetUniformLocation(planeProg, "uVP")
        val lStage     = GLES30.glGetUniformLocation(planeProg, "uStageToLocal")
        val lCenter    = GLES30.glGetUniformLocation(planeProg, "uScrCenter")
        val lW         = GLES30.glGetUniformLocation(planeProg, "uHalfW")
        val lH         = GLES30.glGetUniformLocation(planeProg, "uHalfH")
        val lTex       = GLES30.glGetUniformLocation(planeProg, "uTex")
        val lInt       = GLES30.glGetUniformLocation(planeProg, "uIntensity")
        val lMax       = GLES30.glGetUniformLocation(planeProg, "uMaxDist")
        val lMip       = GLES30.glGetUniformLocation(planeProg, "uMipBias")
        val lSatu      = GLES30.glGetUniformLocation(planeProg, "uSaturation")
        val lFal       = GLES30.glGetUniformLocation(planeProg, "uFalloff")
        val lPos     = GLES30.glGetAttribLocation(planeProg, "aPos")
        val lNor     = GLES30.glGetAttribLocation(planeProg, "aNormal")
        val lUV      = GLES30.glGetAttribLocation(planeProg, "aUV")

        // The raw VP is sent here and the stage-to-local step happens in the vertex shader, unlike
        // renderCanvas, which gets the premultiplied matrix.
        GLES30.glUniformMatrix4fv(lVP, 1, false, vpMatrix, 0)
        GLES30.glUniformMatrix4fv(lStage, 1, false, stageToLocal, 0)
        // The shader compares this centre with vLocalPos, so it must be in the space produced by
        // uStageToLocal.
        GLES30.glUniform3f(lCenter, scrX, scrY, scrZ)
        // The half-extents set both the UV mapping (d / half-extent) and the nearest-point
        // distance clamp in the shader.
        GLES30.glUniform1f(lW, scrHw); GLES30.glUniform1f(lH, scrHh)
        GLES30.glUniform1f(lInt, intensity)
        GLES30.glUniform1f(lMax, maxDist)
        GLES30.glUniform1f(lMip, mipBias)
        // Vividness slider: re-boost saturation after blur + the atmospheric roomAvg
        // blend washes colours to gray. >1 adds vibrancy; tone-map preserves hue.
        GLES30.glUniform1f(lSatu, Prefs.saturation.coerceIn(0f, 2.5f))
        // Spread slider: live falloff exponent (1.8 ≈ old hardcoded close/far blend).
        GLES30.glUniform1f(lFal, falloffRate.coerceIn(0.3f, 4.0f))
        // Binds sampler uTex to texture unit 0, where the blurred texture is bound next.
        GLES30.glUniform1i(lTex, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, blurredTexId)

        GLES30.glEnable(GLES30.GL_BLEND)
        // GL_MAX ignores the blend factors and keeps the larger value per channel, so the glow
        // never darkens passthrough, and where panels overlap the brighter one wins instead of
        // adding up.
        GLES30.glBlendEquation(GLES30.GL_MAX)
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE)   // no alpha attenuation on passthrough
        // The shader writes alpha 0, but with alpha masked off the destination alpha is left
        // unchanged.
        GLES30.glColorMask(true, true, true, false)         // RGB only — leave compositor alpha untouched
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, fillVbo)
        GLES30.glEnableVertexAttribArray(lPos)
        GLES30.glVertexAttribPointer(lPos, 3, GLES30.GL_FLOAT, false, VERT_STRIDE_B, 0)
        // A location of −1 means the attribute is not active in the program; the guard avoids
        // enabling an invalid index.
        if (lNor >= 0) {
            GLES30.glEnableVertexAttribArray(lNor)
            GLES30.glVertexAttribPointer(lNor, 3, GLES30.GL_FLOAT, false, VERT_STRIDE_B, NORMAL_OFFSET_B)
        }
        if (lUV >= 0) {
            GLES30.glEnableVertexAttribArray(lUV)
            GLES30.glVertexAttribPointer(lUV, 2, GLES30.GL_FLOAT, false, VERT_STRIDE_B, UV_OFFSET_B)
        }

        // Same per-panel draws and group offsets as renderCanvas.
        for (i in 0 until fillWallPanels)    GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, i*VERTS_PER_PANEL + 0,             VERTS_PER_PANEL)
        for (i in 0 until fillFloorPanels)   GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, i*VERTS_PER_PANEL + fillFloorVertOff(), VERTS_PER_PANEL)
        for (i in 0 until fillCeilPanels)    GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, i*VERTS_PER_PANEL + fillCeilVertOff(),  VERTS_PER_PANEL)

        GLES30.glDisableVertexAttribArray(lPos)
        if (lNor >= 0) GLES30.glDisableVertexAttribArray(lNor)
        if (lUV >= 0) GLES30.glDisableVertexAttribArray(lUV)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        // Restores FUNC_ADD so later passes that set only a blend function are not left using MAX.
        GLES30.glBlendEquation(GLES30.GL_FUNC_ADD)                   // reset to default blend equation
        GLES30.glColorMask(true, true, true, true)                   // restore full mask
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    }

    /**
     * Draws the tinted fill quads, the plane outlines, the rays and hit markers, then the HUD, all
     * with the flat-colour program except the HUD.
     */
    private fun renderDebug(vpStage: FloatArray, vpMatrix: FloatArray) {
        if (dbgProg == 0) return
        GLES30.glUseProgram(dbgProg)
        // A single program serves every debug draw; only uCol changes between groups.
        val lVP = GLES30.glGetUniformLocation(dbgProg, "uVP"); val lCol = GLES30.glGetUniformLocation(dbgProg, "uCol"); val lPos = GLES30.glGetAttribLocation(dbgProg, "aPos")
        // With blending on, the RGB factors blend the colour over passthrough while the alpha
        // factors (ZERO, ONE) keep the destination alpha.
        GLES30.glEnable(GLES30.GL_BLEND)
        // Standard alpha blending so the debug overlay is visible in mixed-reality passthrough.
        GLES30.glBlendFuncSeparate(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA, GLES30.GL_ZERO, GLES30.GL_ONE)
        // Debug lines are pure RGB; never write GL alpha (keeps compositor cutout).
        GLES30.glColorMask(true, true, true, false)
        // Ensure fill-quad panels (wall/floor/ceil colour overlays) are always visible regardless
        // of the room mesh's depth values — mirrors the depth-disable in renderPlaneProjection.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)

        // ── Filled colour quads on fill-mesh ─────────────────────────────────────
        // Green = walls, blue-white = floors, yellow = ceilings.
        // These confirm planes are received and bounds are correct.
        val n = fillWallPanels + fillFloorPanels + fillCeilPanels
        // Fill quads are in stage space, so they use vpStage.
        if (fillVbo != 0 && n > 0) {
            GLES30.glUniformMatrix4fv(lVP, 1, false, vpStage, 0)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, fillVbo)
            GLES30.glEnableVertexAttribArray(lPos)
            // pos is the first 3 floats of each 8-float vertex
            GLES30.glVertexAttribPointer(lPos, 3, GLES30.GL_FLOAT, false, VERT_STRIDE_B, 0)
            // Wall panels: green tint
            if (fillWallPanels > 0) {
                // Alpha 0.35 blends 35% of the group colour over what is behind it.
                GLES30.glUniform4f(lCol, 0f, 1f, 0f, 0.35f)
                for (i in 0 until fillWallPanels) GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, i * VERTS_PER_PANEL, VERTS_PER_PANEL)
            }
            // Floor panels: blue-white tint
            if (fillFloorPanels > 0) {
                GLES30.glUniform4f(lCol, 0.2f, 0.5f, 1f, 0.35f)
                for (i in 0 until fillFloorPanels) GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, fillFloorVertOff() + i * VERTS_PER_PANEL, VERTS_PER_PANEL)
            }
            // Ceiling panels: yellow tint
            if (fillCeilPanels > 0) {
                GLES30.glUniform4f(lCol, 1f, 1f, 0f, 0.35f)
                for (i in 0 until fillCeilPanels) GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, fillCeilVertOff() + i * VERTS_PER_PANEL, VERTS_PER_PANEL)
            }
        }

        // ── Plane outlines (debug toggle) ─────────────────────────────────────────
        val total = dbgWallVerts + dbgFloorVerts + dbgCeilVerts
        // Outlines come from the static dbgVbo built by uploadPlanes.
        if (debugEnabled && dbgVbo != 0 && total > 0) {
            GLES30.glUniformMatrix4fv(lVP, 1, false, vpStage, 0)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, dbgVbo)
            // Outline and ray buffers hold tightly packed xyz, hence the 12-byte stride.
            GLES30.glEnableVertexAttribArray(lPos); GLES30.glVertexAttribPointer(lPos, 3, GLES30.GL_FLOAT, false, 12, 0)
            // GL_LINES takes vertex pairs; each group starts at its own offset in dbgVbo.
            if (dbgWallVerts > 0) { GLES30.glUniform4f(lCol, 0f, 1f, 0.2f, 1.0f); GLES30.glDrawArrays(GLES30.GL_LINES, 0, dbgWallVerts) }
            if (dbgFloorVerts > 0) { GLES30.glUniform4f(lCol, 0.4f, 0.7f, 1f, 1.0f); GLES30.glDrawArrays(GLES30.GL_LINES, dbgFloorOff, dbgFloorVerts) }
            if (dbgCeilVerts > 0) { GLES30.glUniform4f(lCol, 1f, 1f, 0.1f, 1.0f); GLES30.glDrawArrays(GLES30.GL_LINES, dbgCeilOff, dbgCeilVerts) }
        }
        // ── Debug rays from screen-edge samples to planes ──────────────────────
        if (debugEnabled && debugRays.isNotEmpty()) {
            // The buffer holds hit rays first, then misses, then marker segments, matching the
            // order written by buildAndUploadDynDebug.
            val hitRays = debugRays.count { it.didHit }; val missRays = debugRays.size - hitRays
            // Each hit marker is 3 segments (two cross arms and a normal tick), i.e. 6 vertices,
            // starting after the 2 vertices of every ray.
            val spotStart = debugRays.size * 2; val spotVerts = hits.size * 6
            // Rebuilt and reuploaded every frame because the rays change with the screen pose.
            buildAndUploadDynDebug(hitRays, missRays)
            // Ray and hit coordinates were computed against planes already moved into local space,
            // so plain VP is used here.
            GLES30.glUniformMatrix4fv(lVP, 1, false, vpMatrix, 0)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, dynVbo)
            GLES30.glEnableVertexAttribArray(lPos); GLES30.glVertexAttribPointer(lPos, 3, GLES30.GL_FLOAT, false, 12, 0)
            if (hitRays > 0) { GLES30.glUniform4f(lCol, 1f, 1f, 0f, 0.90f); GLES30.glDrawArrays(GLES30.GL_LINES, 0, hitRays * 2) }
            if (missRays > 0) { GLES30.glUniform4f(lCol, 0.40f, 0.40f, 0.40f, 0.50f); GLES30.glDrawArrays(GLES30.GL_LINES, hitRays * 2, missRays * 2) }
            if (spotVerts > 0) { GLES30.glUniform4f(lCol, 1f, 0.2f, 0.2f, 1.0f); GLES30.glDrawArrays(GLES30.GL_LINES, spotStart, spotVerts) }
        }
        GLES30.glDisableVertexAttribArray(lPos); GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glColorMask(true, true, true, true)
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        // The HUD is drawn last, after the debug state has been restored.
        renderHUD(vpMatrix)
    }

    private fun buildAndUploadDynDebug(hitRayCount: Int, missRayCount: Int) {
        // 6 vertices per hit for its marker.
        val spotVerts = hits.size * 6
        // Sized for all ray endpoints plus the marker vertices, at 3 floats each.
        val data = FloatArray((debugRays.size * 2 + spotVerts) * 3); var off = 0
        // Two passes over debugRays group the hit rays ahead of the missed ones, whatever order
        // they were recorded in.
        for (r in debugRays) if (r.didHit) { data[off++]=r.ox; data[off++]=r.oy; data[off++]=r.oz; data[off++]=r.tx; data[off++]=r.ty; data[off++]=r.tz }
        for (r in debugRays) if (!r.didHit) { data[off++]=r.ox; data[off++]=r.oy; data[off++]=r.oz; data[off++]=r.tx; data[off++]=r.ty; data[off++]=r.tz }
        // Cross arms reach 6 cm each side of the hit, so each arm is 12 cm long; the normal tick
        // below is 4 cm.
        val cross = 0.06f
        // Hit points are in local space, so the plane's stage-space axes are turned into it too.
        for (h in hits) { val plane = planes[h.planeIdx]; val m = stageToLocalMatrix
            val (rx,ry,rz) = xfDir(m, plane.rx, plane.ry, plane.rz); val (ux,uy,uz) = xfDir(m, plane.ux, plane.uy, plane.uz); val (nx,ny,nz) = xfDir(m, plane.nx, plane.ny, plane.nz)
            data[off++]=h.hx-rx*cross; data[off++]=h.hy-ry*cross; data[off++]=h.hz-rz*cross; data[off++]=h.hx+rx*cross; data[off++]=h.hy+ry*cross; data[off++]=h.hz+rz*cross
            data[off++]=h.hx-ux*cross; data[off++]=h.hy-uy*cross; data[off++]=h.hz-uz*cross; data[off++]=h.hx+ux*cross; data[off++]=h.hy+uy*cross; data[off++]=h.hz+uz*cross
            data[off++]=h.hx; data[off++]=h.hy; data[off++]=h.hz; data[off++]=h.hx+nx*0.04f; data[off++]=h.hy+ny*0.04f; data[off++]=h.hz+nz*0.04f
        }
        // copyOf(off) trims the array to the floats actually written before upload.
        uploadBuf(dynVbo, data.copyOf(off), GLES30.GL_DYNAMIC_DRAW)
    }

    private fun renderHUD(vpMatrix: FloatArray) {
        // Skips when init has not created the HUD program, texture or buffer.
        if (hudProg == 0 || hudTexId == 0 || hudVbo == 0) return
        // A new bitmap is drawn and uploaded on every debug frame.
        val bmp = Bitmap.createBitmap(HUD_TEX_W, HUD_TEX_H, Bitmap.Config.ARGB_8888); val canvas = Canvas(bmp)
        val bg = Paint().apply { isAntiAlias = true; color = Color.argb(210,0,0,0) }
        // Rounded background inset 2 px from each side with a 10 px corner radius.
        canvas.drawRoundRect(2f,2f,HUD_TEX_W-2f,HUD_TEX_H-2f,10f,10f,bg)
        val tp = Paint().apply { isAntiAlias = true; typeface = Typeface.MONOSPACE }
        tp.textSize = 28f; tp.color = Color.argb(255,80,255,120); canvas.drawText("AURALIGHT DEBUG", 14f, 34f, tp)
        tp.textSize = 24f; tp.color = Color.WHITE
        canvas.drawText("Planes: ${planes.size}  Walls: ${lastDebugStats.walls}  Floors: ${lastDebugStats.floors}  Ceilings: ${lastDebugStats.ceilings}", 14f, 66f, tp)
        canvas.drawText("Rays: ${lastDebugStats.totalRays}  Hits: ${lastDebugStats.raysHit}  Active spots: ${hits.size}", 14f, 96f, tp)
        // The first branch wins when no planes exist; the second needs planes but no ray hits.
        val status = when {
            planes.isEmpty() -> "NO PLANES — check Scene Understanding permissions"
            lastDebugStats.raysHit == 0 && planes.isNotEmpty() -> "Planes found but no ray hits — check normals/bounds"
            else -> "OK — ${hits.size} ray hits"
        }
        // Green when both planes and hits exist, orange otherwise, matching the status line's
        // cases.
        tp.textSize = 20f; tp.color = if (planes.isNotEmpty() && lastDebugStats.raysHit != 0) Color.argb(255,120,255,120) else Color.argb(255,255,120,60)
        canvas.drawText(status, 14f, 124f, tp)
        tp.textSize = 18f; tp.color = Color.argb(180,200,200,200)
        canvas.drawText("Green=Wall  Blue=Floor  Yellow=Ceiling", 14f, 150f, tp)
        // texImage2D re-specifies the texture's storage from the bitmap each frame.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, hudTexId); GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmp, 0)
        // A linear min filter is needed because no mipmaps are generated; the default mipmapping
        // filter would leave the texture incomplete.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR); GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE); GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        // The pixels have been copied into GL, so the bitmap can be freed right away.
        bmp.recycle()
        // The HUD sits 5 cm above the screen's top edge, aligned with its left edge; e.g. a
        // scale-1 screen centred at (0, 0, −2) gives x −1.25..−0.65 and y 0.753..0.953.
        val hLeft=scrX-scrHw; val hBot=scrY+scrHh+0.05f; val hRight=hLeft+HUD_W; val hTop=hBot+HUD_H; val hZ=scrZ
        // 5 floats per vertex (xyz, uv); top vertices use v = 0 because the bitmap's first row is
        // uploaded as t = 0, which keeps the text upright.
        val quad=floatArrayOf(hLeft,hTop,hZ,0f,0f, hRight,hTop,hZ,1f,0f, hLeft,hBot,hZ,0f,1f, hRight,hBot,hZ,1f,1f)
        // GL reads client data from a direct buffer in native byte order.
        val buf=ByteBuffer.allocateDirect(quad.size*4).order(ByteOrder.nativeOrder()).asFloatBuffer(); buf.put(quad); buf.position(0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, hudVbo); GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, quad.size*4, buf, GLES30.GL_DYNAMIC_DRAW)
        GLES30.glUseProgram(hudProg); GLES30.glEnable(GLES30.GL_BLEND); GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // Leave compositor alpha untouched.
        GLES30.glColorMask(true, true, true, false)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        // Locations for the HUD program are looked up again each frame.
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(hudProg,"uVP"),1,false,vpMatrix,0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0); GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, hudTexId)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(hudProg,"uTex"),0)
        val aPos=GLES30.glGetAttribLocation(hudProg,"aPos"); val aUV=GLES30.glGetAttribLocation(hudProg,"aUv")
        GLES30.glEnableVertexAttribArray(aPos); GLES30.glEnableVertexAttribArray(aUV)
        // 20-byte stride = 5 floats; UV starts after the 12 bytes of position.
        GLES30.glVertexAttribPointer(aPos,3,GLES30.GL_FLOAT,false,20,0); GLES30.glVertexAttribPointer(aUV,2,GLES30.GL_FLOAT,false,20,12)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP,0,4)
        GLES30.glDisableVertexAttribArray(aPos); GLES30.glDisableVertexAttribArray(aUV); GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER,0)
        GLES30.glColorMask(true, true, true, true)
        GLES30.glDisable(GLES30.GL_BLEND)
        // Restores the same end state as the other passes: depth test on, blending off, full
        // colour mask.
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    }

    // ── buildFillGeometry ─────────────────────────────────────────────────────────
    // Generates one quad per plane using the plane's right (r) + up (u) axes.
    // Plane type is encoded as group order: all WALL planes first, then FLOOR, then CEILING.
    // fillWallPanels / fillFloorPanels / fillCeilPanels track how many of each group were
    // generated, so renderDebug() can use a different colour per group via separate
    // glDrawArrays calls (no per-vertex attribute needed for surface type).
    private fun buildFillGeometry() {
        // Counters are reset before the empty-list return, so an empty upload draws nothing even
        // though the old buffer contents stay in fillVbo.
        fillWallPanels = 0; fillFloorPanels = 0; fillCeilPanels = 0
        if (planes.isEmpty()) return
        // Group planes by type then emit sequentially so fillWall/Floor/Ceil offsets are contiguous.
        val data = FloatArray(planes.size * VERTS_PER_PANEL * VERT_STRIDE_F); var off = 0
        // UVs are (0,0) TL, (0,1) BL, (1,0) TR, (1,1) BR, which the shader uses as vPlaneUV for
        // edge feathering.
        fun pushPanel(p: ProxyPlane) {
            // Strip order: TL(−r+u) → BL(−r−u) → TR(+r+u) → BR(+r−u)
            val tlx = p.cx-p.halfW*p.rx+p.halfH*p.ux; val tly = p.cy-p.halfW*p.ry+p.halfH*p.uy; val tlz = p.cz-p.halfW*p.rz+p.halfH*p.uz
            val blx = p.cx-p.halfW*p.rx-p.halfH*p.ux; val bly = p.cy-p.halfW*p.ry-p.halfH*p.uy; val blz = p.cz-p.halfW*p.rz-p.halfH*p.uz
            val trx = p.cx+p.halfW*p.rx+p.halfH*p.ux; val try_ = p.cy+p.halfW*p.ry+p.halfH*p.uy; val trz = p.cz+p.halfW*p.rz+p.halfH*p.uz
            val brx = p.cx+p.halfW*p.rx-p.halfH*p.ux; val bry = p.cy+p.halfW*p.ry-p.halfH*p.uy; val brz = p.cz+p.halfW*p.rz-p.halfH*p.uz
            // pos(3) + nor(3) + uv(2)
            data[off++]=tlx; data[off++]=tly; data[off++]=tlz; data[off++]=p.nx; data[off++]=p.ny; data[off++]=p.nz; data[off++]=0f; data[off++]=0f
            data[off++]=blx; data[off++]=bly; data[off++]=blz; data[off++]=p.nx; data[off++]=p.ny; data[off++]=p.nz; data[off++]=0f; data[off++]=1f
            data[off++]=trx; data[off++]=try_;data[off++]=trz; data[off++]=p.nx; data[off++]=p.ny; data[off++]=p.nz; data[off++]=1f; data[off++]=0f
            data[off++]=brx; data[off++]=bry; data[off++]=brz; data[off++]=p.nx; data[off++]=p.ny; data[off++]=p.nz; data[off++]=1f; data[off++]=1f
        }
        // Emit in WALL, FLOOR, CEILING order so offsets are predictable
        planes.filter { it.type == PlaneType.WALL }.forEach   { pushPanel(it); fillWallPanels++ }
        planes.filter { it.type == PlaneType.FLOOR }.forEach  { pushPanel(it); fillFloorPanels++ }
        planes.filter { it.type == PlaneType.CEILING }.forEach { pushPanel(it); fillCeilPanels++ }
        // Static usage because this buffer only changes when uploadPlanes runs.
        uploadBuf(fillVbo, data.copyOf(off), GLES30.GL_STATIC_DRAW)
    }

    private fun buildDebugGeometry() {
        // Counts are reset first so an empty plane list leaves no outlines to draw.
        dbgWallVerts = 0; dbgFloorVerts = 0; dbgCeilVerts = 0
        if (planes.isEmpty()) return
        // 24 floats per plane = 4 line segments × 2 vertices × xyz.
        val data = FloatArray(planes.size * 24); var off = 0
        fun outline(p: ProxyPlane) { val tlx=p.cx-p.halfW*p.rx+p.halfH*p.ux; val tly=p.cy-p.halfW*p.ry+p.halfH*p.uy; val tlz=p.cz-p.halfW*p.rz+p.halfH*p.uz
            val trx=p.cx+p.halfW*p.rx+p.halfH*p.ux; val try_=p.cy+p.halfW*p.ry+p.halfH*p.uy; val trz=p.cz+p.halfW*p.rz+p.halfH*p.uz
            val brx=p.cx+p.halfW*p.rx-p.halfH*p.ux; val bry=p.cy+p.halfW*p.ry-p.halfH*p.uy; val brz=p.cz+p.halfW*p.rz-p.halfH*p.uz
            val blx=p.cx-p.halfW*p.rx-p.halfH*p.ux; val bly=p.cy-p.halfW*p.ry-p.halfH*p.uy; val blz=p.cz-p.halfW*p.rz-p.halfH*p.uz
            // Appends one GL_LINES segment (two vertices) to the shared array.
            fun line(x0:Float,y0:Float,z0:Float,x1:Float,y1:Float,z1:Float) { data[off++]=x0; data[off++]=y0; data[off++]=z0; data[off++]=x1; data[off++]=y1; data[off++]=z1 }
            line(tlx,tly,tlz,trx,try_,trz); line(trx,try_,trz,brx,bry,brz); line(brx,bry,brz,blx,bly,blz); line(blx,bly,blz,tlx,tly,tlz)
        }
        // Vertices so far = off/3; e.g. 3 walls give 24 vertices, so floors start at vertex 24.
        planes.filter{it.type==PlaneType.WALL}.forEach(::outline); dbgWallVerts = off/3; dbgFloorOff = dbgWallVerts
        // Floor count comes from the floats added since fs; ceilings start right after the floors.
        val fs = off; planes.filter{it.type==PlaneType.FLOOR}.forEach(::outline); dbgFloorVerts = (off-fs)/3; dbgCeilOff = dbgFloorOff+dbgFloorVerts
        val cs = off; planes.filter{it.type==PlaneType.CEILING}.forEach(::outline); dbgCeilVerts = (off-cs)/3
        // Static usage because outlines only change with uploadPlanes.
        uploadBuf(dbgVbo, data.copyOf(off), GLES30.GL_STATIC_DRAW)
    }

    /**
     * Edges are 0 left, 1 right, 2 top, 3 bottom; t runs bottom to top on the sides and left to
     * right on the top and bottom, e.g. edge 2 with t = 0.25 gives x = sx − 0.5·hw, y = sy + hh,
     * uv (0.25, 1).
     */
    private fun edgeSample(edge: Int, t: Float, sx: Float, sy: Float, sz: Float, hw: Float, hh: Float): SamplePoint = when (edge) {
        0 -> SamplePoint(sx-hw, sy+(2f*t-1f)*hh, sz, 0f, t)
        1 -> SamplePoint(sx+hw, sy+(2f*t-1f)*hh, sz, 1f, t)
        2 -> SamplePoint(sx+(2f*t-1f)*hw, sy+hh, sz, t, 1f)
        else -> SamplePoint(sx+(2f*t-1f)*hw, sy-hh, sz, t, 0f)
    }

    /**
     * Standard ray–plane test with t = ((c − o)·n)/(d·n), followed by a bounds check along the
     * plane's right and up axes.
     */
    private fun rayPlaneHit(ox: Float, oy: Float, oz: Float, dx: Float, dy: Float, dz: Float, p: ProxyPlane): RayHit? {
        val denom = p.nx*dx + p.ny*dy + p.nz*dz
        // A positive denominator means the ray moves the same way as the normal, reaching the
        // plane from behind, so only front-facing hits count.
        if (abs(denom) < 1e-6f || denom > 0f) return null
        val t = ((p.cx-ox)*p.nx + (p.cy-oy)*p.ny + (p.cz-oz)*p.nz) / denom
        // Hits nearer than 10 cm or beyond MAX_RAY_M are rejected.
        if (t < 0.1f || t > MAX_RAY_M) return null
        val hx=ox+dx*t; val hy=oy+dy*t; val hz=oz+dz*t
        // Projects the offset from the centre onto the right axis; anything beyond halfW is
        // outside the quad.
        if (abs((hx-p.cx)*p.rx + (hy-p.cy)*p.ry + (hz-p.cz)*p.rz) > p.halfW) return null
        if (abs((hx-p.cx)*p.ux + (hy-p.cy)*p.uy + (hz-p.cz)*p.uz) > p.halfH) return null
        return RayHit(t, hx, hy, hz)
    }

    /**
     * Column-major 4×4 with translation in m[12..14], as used by android.opengl.Matrix.
     */
    private fun xfPoint(m: FloatArray, x: Float, y: Float, z: Float): Triple<Float,Float,Float> { val lx=m[0]*x+m[4]*y+m[8]*z+m[12]; val ly=m[1]*x+m[5]*y+m[9]*z+m[13]; val lz=m[2]*x+m[6]*y+m[10]*z+m[14]; return Triple(lx, ly, lz) }
    /**
     * Like xfPoint but without translation; the result is not renormalised, so a scaled matrix
     * changes vector lengths.
     */
    private fun xfDir(m: FloatArray, x: Float, y: Float, z: Float): Triple<Float,Float,Float> { val lx=m[0]*x+m[4]*y+m[8]*z; val ly=m[1]*x+m[5]*y+m[9]*z; val lz=m[2]*x+m[6]*y+m[10]*z; return Triple(lx, ly, lz) }
    /**
     * Uploads through a direct native-order buffer and unbinds afterwards, so no buffer is left
     * bound.
     */
    private fun uploadBuf(vbo: Int, data: FloatArray, usage: Int) { val buf = ByteBuffer.allocateDirect(data.size*4).order(ByteOrder.nativeOrder()).asFloatBuffer(); buf.put(data); buf.position(0); GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo); GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, data.size*4, buf, usage); GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0) }

    /**
     * Position on the screen edge plus its UV on the screen.
     */
    private data class SamplePoint(val x: Float, val y: Float, val z: Float, val uvX: Float, val uvY: Float)
    /**
     * Distance along the ray and the hit point.
     */
    private data class RayHit(val t: Float, val x: Float, val y: Float, val z: Float)

    /**
     * A compile failure is logged, and the shader name is returned anyway.
     */
    private fun compileShader(type: Int, src: String): Int { val s = GLES30.glCreateShader(type); GLES30.glShaderSource(s, src); GLES30.glCompileShader(s); val ok=IntArray(1); GLES30.glGetShaderiv(s,GLES30.GL_COMPILE_STATUS,ok,0); if (ok[0]==GLES30.GL_FALSE) Log.e(LOG_TAG,"AmbilightProjector shader error: ${GLES30.glGetShaderInfoLog(s)}"); return s }
    /**
     * Shaders are flagged for deletion right after linking; GL frees them once the program itself
     * is deleted.
     */
    private fun buildProg(vertSrc: String, fragSrc: String): Int { val p=GLES30.glCreateProgram(); val vs=compileShader(GLES30.GL_VERTEX_SHADER, vertSrc); val fs=compileShader(GLES30.GL_FRAGMENT_SHADER, fragSrc); GLES30.glAttachShader(p, vs); GLES30.glAttachShader(p, fs); GLES30.glLinkProgram(p); GLES30.glDeleteShader(vs); GLES30.glDeleteShader(fs); return p }

    // ── GLSL: Proxy-plane ambilight ───────────────────────────────────────────────
    private val PLANE_VERT = """#version 300 es
in vec3 aPos;
in vec3 aNormal;
in vec2 aUV;
uniform mat4 uVP;
uniform mat4 uStageToLocal;
out vec3 vLocalPos;
out vec3 vNormal;
out highp vec3 vWorldPos;
out vec2 vPlaneUV;
void main() {
    // STAGE → LOCAL keeps geometry world-locked across headset recenter events
    vec3 lp = (uStageToLocal * vec4(aPos, 1.0)).xyz;
    gl_Position = uVP * vec4(lp, 1.0);
    vLocalPos = lp;
    // Rotate normal using upper-left 3x3 of the same matrix (no translation)
    vNormal = normalize(mat3(uStageToLocal) * aNormal);
    vWorldPos = aPos;
    vPlaneUV = aUV;   // 0..1 across the proxy quad, for edge feathering
}"""

    /**
     * Per fragment, UV is the offset from the screen centre over the half-size, clamped, so a
     * point 2 m left of a 1.25 m half-width screen samples u = 0, the left edge. Brightness is
     * Lambert (with a 0.08 floor) × distance falloff × edge feather × intensity. With uFalloff
     * 1.8, falloff is 0.28 + 0.035 = 0.315 at the screen and about 0.138×0.28 + 0.750×0.035 ≈
     * 0.065 at 1 m. Colour is then tone-mapped on luminance only, converted back from linear,
     * given a second saturation lift, and dithered. Uniform names must match the lookups in
     * renderPlaneProjection.
     */
    private val PLANE_FRAG = """#version 300 es
precision highp float;
in vec3 vLocalPos;
in vec3 vNormal;
in highp vec3 vWorldPos;
in vec2 vPlaneUV;
uniform sampler2D uTex;
uniform vec3 uScrCenter;
uniform float uHalfW;
uniform float uHalfH;
uniform float uMaxDist;
uniform float uIntensity;
uniform float uMipBias;
uniform float uSaturation;
uniform float uFalloff;   // spread slider: ~0.5 (wide wash) … 4.0 (tight bloom)
out vec4 fragColor;

// High-frequency spatial hash — stable in STAGE space so it doesn't swim with headset motion
float spatialNoise(highp vec3 p) {
    highp vec3 q = fract(p * vec3(127.3, 113.7, 87.9));
    return fract(sin(dot(q, vec3(12.9898, 78.233, 45.164))) * 43758.5453);
}

void main() {
    // ── Per-fragment screen-relative geometry ─────────────────────────
    // Computed here (not in the vertex shader) because room panels are
    // single quads spanning whole walls — per-vertex distance/cutoff
    // interpolated from 4 corners kills the effect across large panels.
    vec3 d = vLocalPos - uScrCenter;
    vec2 vUV = vec2(
        clamp(d.x / uHalfW, -1.0, 1.0) * 0.5 + 0.5,
        clamp(d.y / uHalfH, -1.0, 1.0) * 0.5 + 0.5
    );
    // Distance to nearest point on the screen rectangle (not just center)
    vec3 nearest = uScrCenter + vec3(clamp(d.x, -uHalfW, uHalfW),
                                     clamp(d.y, -uHalfH, uHalfH), 0.0);
    float vDist   = length(vLocalPos - nearest);
    // Longer, gentler fade to zero so a plane's far edge never ends on a hard
    // seam — the glow is already ~0 by the time it reaches a plane boundary.
    float vCutoff = 1.0 - smoothstep(uMaxDist * 0.45, uMaxDist, vDist);

    // ── Lambertian diffusion ──────────────────────────────────────────
    // Direction from this surface fragment to the virtual screen (the light source)
    vec3 lightDir = normalize(uScrCenter - vLocalPos);
    // Cosine of incidence angle: walls facing the screen glow brightly,
    // walls angled away fall into soft shadow naturally.
    float lambert = max(dot(vNormal, lightDir), 0.0);
    // Ambient wrap: keeps grazing-angle surfaces and junction edges from
    // reading as flat unlit blocks — indirect light wraps around corners.
    // Lower floor => angled surfaces fall off more, so planes read as a
    // gradient rather than a uniformly-tinted flat slab.
    lambert = lambert * 0.92 + 0.08;

    // ── Stochastic UV jitter (dissolves hard mip contour lines) ──────
    float jx = (spatialNoise(vWorldPos)             - 0.5) * 0.18;
    float jy = (spatialNoise(vWorldPos + vec3(3.7)) - 0.5) * 0.18;
    vec2 jUV = vUV + vec2(jx, jy);

    // ── 5-tap cross blur (cinematic color flow) ───────────────────────
    const float off = 0.15;
    vec3 col = textureLod(uTex, jUV,                  uMipBias).rgb;
    col     += textureLod(uTex, jUV + vec2(off, 0.0), uMipBias).rgb;
    col     += textureLod(uTex, jUV - vec2(off, 0.0), uMipBias).rgb;
    col     += textureLod(uTex, jUV + vec2(0.0, off), uMipBias).rgb;
    col     += textureLod(uTex, jUV - vec2(0.0, off), uMipBias).rgb;
    col /= 5.0;
    // Distance-based local/global blend. Near the screen, spatial colour
    // correspondence is believable (red on the left edge → red glow on the
    // near-left wall) so local colour dominates; far away the light has
    // "mixed" in transit, so the true room average (top mip) dominates.
    vec3 roomAvg = textureLod(uTex, vec2(0.5), 99.0).rgb;
    // Keep the local scene colour dominant even at range: the room average of
    // a varied frame is near-grey, and the old 0.75 far-field weight was the
    // main reason the glow read as washed-out ("meh") rather than colourful.
    float globalW = mix(0.18, 0.45, smoothstep(0.4, 2.0, vDist));
    col = mix(col, roomAvg, globalW);

    // Re-saturate (settings slider): blur + averaging pull colours to gray
    float lumaS = dot(col, vec3(0.299, 0.587, 0.114));
    col = max(mix(vec3(lumaS), col, uSaturation), 0.0);

    // ── Decode sRGB → linear for physically correct accumulation ──────
    col = pow(col, vec3(2.2));

    // ── Dual-layer Gaussian distance falloff (slider-driven) ──────────
    // Near layer: tight bright bloom close to the screen edges.
    // Far layer:  wide dim atmospheric spread into the room.
    // uFalloff comes from the Environment Spread slider: low = wide wash,
    // high = tight bloom. Old hardcoded behaviour ≈ uFalloff 1.8.
    // Near layer favoured; the wide "far" flat wash is cut right down and made
    // to decay faster, so the glow is a gradient that hugs the screen instead of
    // a flat tint filling the whole plane (which reveals the proxy geometry).
    float near = exp(-vDist * vDist * (uFalloff * 1.1));
    float far  = exp(-vDist * vDist * (uFalloff * 0.16));
    float falloff = (near * 0.28 + far * 0.035) * vCutoff;

    // ── Plane-edge feather ────────────────────────────────────────────
    // Fade the glow to zero over the outer ~22% of each proxy quad, so the
    // flat panel's hard boundary is never visible — the surface just glows
    // in the middle and melts to nothing at its edges, at any intensity.
    float m = 0.22;
    float edge = smoothstep(0.0, m, vPlaneUV.x) * smoothstep(1.0, 1.0 - m, vPlaneUV.x)
               * smoothstep(0.0, m, vPlaneUV.y) * smoothstep(1.0, 1.0 - m, vPlaneUV.y);
    falloff *= edge;

    // ── Combine Lambert × falloff × intensity ────────────────────────
    float attenuation = lambert * falloff * uIntensity;
    col = col * attenuation;

    // ── Chroma-preserving tone-map (prevents HDR blowout WITHOUT washing
    //    colour to white) ───────────────────────────────────────────
    // Per-channel Reinhard compresses bright channels more than dim ones,
    // which desaturates highlights toward white — the "why is the glow white
    // on a bright scene" problem. Instead, compress on LUMINANCE only and
    // scale the colour by that ratio, so hue + saturation survive intact.
    float toneL  = dot(col, vec3(0.2126, 0.7152, 0.0722));
    float toneLt = toneL / (1.0 + toneL);
    col *= toneLt / max(toneL, 1e-4);
    // If a single channel still exceeds display range, scale to fit. This is
    // a uniform divide, so it preserves hue and saturation exactly — it trades
    // a touch of brightness for keeping the colour (a no-op when in range).
    col /= max(max(max(col.r, col.g), col.b), 1.0);

    // ── Encode linear → sRGB ─────────────────────────────────────────
    col = pow(col, vec3(1.0 / 2.2));

    // ── Post-tone-map chroma lift (Vividness slider, second stage) ───
    // Attenuation + tone-mapping compress chroma even with hue preserved,
    // so the pre-blend saturation alone still reads muted on the wall.
    // Re-expand chroma here in display space, scaled by the same slider.
    // Lift factor raised 0.6 -> 0.9 (2026-07-21): the wall glow read a little
    // muted even at high Vividness; this gives the slider more authority.
    float lumaT = dot(col, vec3(0.2126, 0.7152, 0.0722));
    col = clamp(mix(vec3(lumaT), col, 1.0 + (uSaturation - 1.0) * 0.9), 0.0, 1.0);

    // ── Perceptual 8-bit dither (breaks quantisation banding in sRGB) ─
    float dither = (spatialNoise(vWorldPos) - 0.5) * (1.0 / 255.0);
    col = clamp(col + vec3(dither), 0.0, 1.0);

    // Alpha 0: pure additive light over passthrough. Writing attenuation here
    // makes the compositor treat panels as translucent overlays — visible slabs.
    fragColor = vec4(col, 0.0);
}"""

    // Debug: solid-colour flat unlit shader (outlines, rays, tinted fill quads; no texture, no noise)
    private val DBG_VERT = """#version 300 es
in vec3 aPos;
uniform mat4 uVP;
void main() { gl_Position = uVP * vec4(aPos, 1.0); }"""
    /**
     * Outputs uCol unchanged; renderCanvas and renderDebug choose both colour and alpha through
     * it.
     */
    private val DBG_FRAG = """#version 300 es
precision mediump float;
uniform vec4 uCol;
out vec4 fragColor;
void main() { fragColor = uCol; }"""

    // HUD: plain UV-textured quad (no distance culling, no noise)
    private val HUD_VERT = """#version 300 es
in vec3 aPos;
in vec2 aUv;
uniform mat4 uVP;
out vec2 vUv;
void main() { vUv = aUv; gl_Position = uVP * vec4(aPos, 1.0); }"""
    /**
     * Samples the HUD bitmap directly; its alpha drives the SRC_ALPHA blend set in renderHUD.
     */
    private val HUD_FRAG = """#version 300 es
precision mediump float;
in vec2 vUv;
uniform sampler2D uTex;
out vec4 fragColor;
void main() { fragColor = texture(uTex, vUv); }"""
}
