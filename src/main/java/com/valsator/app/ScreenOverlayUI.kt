package com.valsator.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import android.view.MotionEvent

/**
 * NAV_ROW_STP (66) is 14 more than NAV_ROW_H (52).
 */
private const val NAV_ROW_STP = 66f

// Lighting panel widget hit-rects
private const val LIT_TOG_FX = 0.9251302f; private const val LIT_TOG_HWF  = 0.017578125f; private const val LIT_TOG_HHF  = 0.015046297f
private const val LIT_TOG1_FY= 0.2025463f; private const val LIT_TOG2_FY = 0.4224537f
private const val LIT_SLD_FL = 0.4361979f; private const val LIT_SLD_FR = 0.8854167f
private const val LIT_SAT_SLD_FY = 0.9027778f
private const val LIT_SLD1_FY = 0.30092594f
private const val LIT_SLD2_FY = 0.5208333f
private const val LIT_STYLE_FY= 0.3576389f
private const val LIT_STYLE_HH= 0.016203703f
private const val SAT_SLIDER_MAX = 2.0f
private const val TB_LABEL_W = 1024; private const val TB_LABEL_H = 52
private const val TB_TIME_W  = 280;  private const val TB_TIME_H  = 60

private const val CIRCLE_SEG = 32

// HDMI-panel widget hit-rects
private const val HDMI_EDGE_FY  = 0.6840278f
private const val HDMI_SLD_FL   = 0.44921875f
private const val HDMI_SLD_TRACK = 0.44921875f
private const val HDMI_SLD_FR   = 0.8854167f
private const val HDMI_PERF_FY  = 0.41087964f
private const val HDMI_VAL_X    = 1370f
private const val HDMI_RES_FY   = 0.32291666f
private const val HDMI_RES_L_FX = 0.3580729f
private const val HDMI_RES_R_FX = 0.9427083f
private const val HDMI_RES_HH   = 0.025462963f
private const val HDMI_ASP_FY   = 0.6168981f
private const val HDMI_ASP_L_FX = 0.3580729f
private const val HDMI_ASP_R_FX = 0.9427083f
private const val HDMI_ASP_HH   = 0.025462963f
private const val HDMI_AUDIO_FY = 0.875f

// Panel geometry: half sizes, padding, corner radius and nav column layout.
private const val PANEL_FILL = 0.85f
/**
 * The half sizes give 1.25 / 0.703 ≈ 1.778, about a 16:9 aspect.
 */
private const val QHALFW = 1.25f
private const val QHALFH = 0.703f
private const val F_PAD_X = 0.018f
private const val F_PANEL_R = 0.013f
private const val F_NAV_W = 0.2995f
private const val NAV_ROW_T0 = 132f
private const val NAV_ROW_H = 52f
private const val NAV_ROW_L = 24f
private const val NAV_ROW_R = 436f
private const val TBF_SEEKL = 0.460f
private const val TBF_SKIPB = 0.18f
private const val TBF_SRC = 0.028f
private const val TBF_REPEAT = 0.072f
private const val TBF_SKIPF = 0.28f
private const val TBF_PREVF = 0.13f
private const val TBF_NEXTF = 0.33f
private const val TBF_TOGGLE= 0.23f
private const val TBF_SEEKR = 0.720f
private const val TBF_TIME_TOTAL = 0.76f
private const val TBF_TIME_ELAPSED = 0.39f
private const val TBF_VOL_ICON  = 0.82f
private const val TBF_VOL_START = 0.85f
private const val TBF_VOL_END   = 0.96f

private const val LOG_TAG = "ValsaTor"

/**
 * The version directive must stay the very first line, so the text begins right after the opening
 * quotes. trimIndent only strips the shared leading indent.
 */
private val FLAT_VS = """#version 300 es
in vec3 aPos; uniform mat4 uMVP;
void main(){ gl_Position = uMVP * vec4(aPos,1.0); }""".trimIndent()

private val FLAT_FS = """#version 300 es
precision mediump float;
uniform vec4 uColor; out vec4 o;
void main(){ o = uColor; }""".trimIndent()

private val TEX_VS = """#version 300 es
in vec3 aPos; in vec2 aUV; uniform mat4 uMVP; out vec2 vUV;
void main(){ vUV = aUV; gl_Position = uMVP * vec4(aPos,1.0); }""".trimIndent()

/**
 * Only alpha is scaled by uAlpha and rgb passes through, so a fade shows only while alpha blending
 * is enabled.
 */
private val TEX_FS = """#version 300 es
precision mediump float;
in vec2 vUV; uniform sampler2D uTex; uniform float uAlpha; out vec4 o;
void main(){ vec4 c = texture(uTex,vUV); o = vec4(c.rgb, c.a*uAlpha); }""".trimIndent()

/** Panel size in texture pixels; the constants above measure this panel. */
private const val PANEL_W = 1536
private const val PANEL_H = 864
/** Rows of the Screen panel, as fractions of the panel height. */
private val SCR_ROW_FY = floatArrayOf(0.25f, 0.40f, 0.55f, 0.70f, 0.85f)

/**
 * The in-screen menu: a panel baked with Canvas into a texture and drawn on the screen quad, with a
 * nav column (Rooms, Lighting, Screen, HDMI) and one page for each. Touches (mono) and the right
 * controller's aim ray and trigger (XR) tap and drag its controls.
 */
class ScreenOverlayUI(
    private val renderer: GLRenderer,
    private val screen: ScreenController,
    private val xr: XRApplicationManager,
) {
    enum class Page(val label: String) { ROOMS("Rooms"), LIGHTING("Lighting"), SCREEN("Screen"), HDMI("HDMI") }

    /** A control that [HitRegion] does not describe: a tap, or with [drag] a slider, given its x along [rect] (0..1). */
    private class Action(val rect: RectF, val drag: Boolean = false, val run: (Float) -> Unit)

    @Volatile var isOpen = false
        private set
    @Volatile var page = Page.ROOMS
        private set
    val pages: List<Page> = Page.values().filter { it != Page.HDMI || BuildConfig.HDMI_ENABLED }

    private var regions: List<HitRegion> = emptyList()
    private var actions: List<Action> = emptyList()
    /** The control being dragged, as a function of its track position. */
    private var dragging: ((Float) -> Unit)? = null
    private var dragTrack: RectF? = null
    @Volatile private var dirty = true
    /** Panel point under the pointer, for the highlight; null when none. */
    @Volatile private var pointer: PointF? = null
    private var menuWasDown = false
    private var triggerWasDown = false
    private var squeezeWasDown = false

    private val bitmap = Bitmap.createBitmap(PANEL_W, PANEL_H, Bitmap.Config.ARGB_8888)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var texProgram = 0
    private var flatProgram = 0
    private var texture = 0
    private val panelQuad = GLRenderer.floatBuffer(GLRenderer.screenQuad(QHALFW * PANEL_FILL, QHALFH * PANEL_FILL))
    private val highlightQuad = GLRenderer.floatBuffer(GLRenderer.screenQuad(1f, 1f))
    private val circle = GLRenderer.floatBuffer(FloatArray((CIRCLE_SEG + 2) * 5) { i ->
        val v = i / 5; val a = (v - 1) * 2.0 * Math.PI / CIRCLE_SEG
        when { v == 0 -> 0f; i % 5 == 0 -> kotlin.math.cos(a).toFloat(); i % 5 == 1 -> kotlin.math.sin(a).toFloat(); else -> 0f }
    })

    fun open() {
        if (isOpen) return
        isOpen = true; renderer.menuOpen = true; dirty = true
        Prefs.bumpMenuOpenCount()
        Log.i(LOG_TAG, "Menu opened (${Prefs.menuOpenCount})")
    }

    fun close() {
        isOpen = false; renderer.menuOpen = false; dragging = null; pointer = null
    }

    fun show(p: Page) { page = p; dirty = true }

    // ── Input ───────────────────────────────────────────────────────────────

    /** Mono: a touch on the GL view, cast from the head camera onto the screen. */
    fun onTouch(event: MotionEvent): Boolean {
        val (o, d) = renderer.monoRay(event.x, event.y)
        val down = event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL
        if (renderer.passthroughTouch(o, d, down)) return true
        val panel = renderer.screenHit(o, d)?.let(::toPanel)
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { press(panel); true }
            MotionEvent.ACTION_MOVE -> { drag(panel); true }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { release(); true }
            else -> false
        }
    }

    /** XR, each frame on the GL thread: the menu button, the right hand's aim ray and trigger. */
    fun updateController() {
        if (!xr.status().hasOpenXRLoader) return
        val menuDown = XrNativeBridge.isMenuButtonDown()
        if (menuDown && !menuWasDown) if (isOpen) close() else open()
        menuWasDown = menuDown
        if (FeatureFlags.ENABLE_CONTROLLER_INPUT) {
            screen.onTriggerInput(XrNativeBridge.getLeftTriggerValue(), XrNativeBridge.getRightTriggerValue())
            screen.onInputVector(XrNativeBridge.getRightThumbX(), XrNativeBridge.getRightThumbY())
            val squeeze = XrNativeBridge.getRightSqueezeValue() > 0.5f
            if (squeeze && !squeezeWasDown) screen.onActionButtonPressed()
            squeezeWasDown = squeeze
        }
        if (!isOpen) return
        val aim = if (XrNativeBridge.isRightHandAimValid()) XrNativeBridge.getRightHandAimPose() else null
        val panel = aim?.takeIf { it.size >= 7 }?.let { p ->
            val seat = renderer.seatOffset()
            val qx = p[3]; val qy = p[4]; val qz = p[5]; val qw = p[6]
            // -Z turned by the aim quaternion.
            val dir = floatArrayOf(-2 * (qx * qz + qw * qy), -2 * (qy * qz - qw * qx), -(1 - 2 * (qx * qx + qy * qy)))
            renderer.screenHit(floatArrayOf(p[0] + seat[0], p[1] + seat[1], p[2] + seat[2]), dir)?.let(::toPanel)
        }
        pointer = panel
        val trigger = XrNativeBridge.getRightTriggerValue() > 0.5f
        when {
            trigger && !triggerWasDown -> press(panel)
            trigger -> drag(panel)
            triggerWasDown -> release()
        }
        triggerWasDown = trigger
    }

    /** Screen metres to panel pixels (unbounded). */
    private fun toPanel(local: FloatArray) = PointF(
        (local[0] / (QHALFW * PANEL_FILL) * 0.5f + 0.5f) * PANEL_W,
        (0.5f - local[1] / (QHALFH * PANEL_FILL) * 0.5f) * PANEL_H,
    )

    private fun press(p: PointF?) {
        if (!isOpen) { open(); return }
        if (p == null || p.x < 0f || p.y < 0f || p.x > PANEL_W || p.y > PANEL_H) { close(); return }
        pointer = p
        regions.firstOrNull { it.rect.contains(p.x, p.y) }?.let { r ->
            when (r.kind) {
                HitKind.EFFECT -> Prefs.applySelectedEffect(r.effectIndex)
                HitKind.TOGGLE -> when (r.toggleId) {
                    ToggleId.AMBILIGHT -> screen.setAmbilightEnabled(!screen.ambilightEnabled)
                    ToggleId.ATMOSPHERIC -> Prefs.applyAtmosphericEnabled(!Prefs.atmosphericEnabled)
                    null -> Unit
                }
                HitKind.SLIDER -> r.sliderId?.let { id -> startDrag(r.sliderTrack ?: r.rect) { setSlider(id, it) } }
            }
            dirty = true; return
        }
        actions.firstOrNull { it.rect.contains(p.x, p.y) }?.let { a ->
            if (a.drag) startDrag(a.rect, a.run) else a.run(0f)
            dirty = true
        }
    }

    private fun startDrag(track: RectF, set: (Float) -> Unit) {
        dragging = set; dragTrack = track
        pointer?.let { drag(it) }
    }

    private fun drag(p: PointF?) {
        val set = dragging ?: return
        val track = dragTrack ?: return
        p ?: return
        pointer = p
        set(((p.x - track.left) / track.width()).coerceIn(0f, 1f))
        dirty = true
    }

    private fun release() { dragging = null; dragTrack = null }

    // ── Settings ────────────────────────────────────────────────────────────

    /** Each slider's setter and its own range. */
    private fun range(id: SliderId) = when (id) {
        SliderId.BRIGHTNESS -> 0.2f..2.5f
        SliderId.DIFFUSION -> 0f..2f
        SliderId.SATURATION -> 0f..SAT_SLIDER_MAX
        SliderId.SCREEN_SCALE -> SCREEN_MIN_SCALE..SCREEN_MAX_SCALE
        SliderId.SCREEN_DISTANCE -> SCREEN_MIN_DISTANCE_M..SCREEN_MAX_DISTANCE_M
        SliderId.VIGNETTE -> 0f..1f
    }

    private fun value(id: SliderId) = when (id) {
        SliderId.BRIGHTNESS -> Prefs.brightness
        SliderId.DIFFUSION -> Prefs.diffusion
        SliderId.SATURATION -> Prefs.saturation
        SliderId.SCREEN_SCALE -> screen.currentScale
        SliderId.SCREEN_DISTANCE -> screen.currentDistance
        SliderId.VIGNETTE -> Prefs.vignette
    }

    private fun setSlider(id: SliderId, t: Float) {
        val r = range(id); val v = r.start + t * (r.endInclusive - r.start)
        when (id) {
            SliderId.BRIGHTNESS -> Prefs.applyBrightness(v)
            SliderId.DIFFUSION -> Prefs.applyDiffusion(v)
            SliderId.SATURATION -> Prefs.applySaturation(v)
            SliderId.SCREEN_SCALE -> screen.setScale(v)
            SliderId.SCREEN_DISTANCE -> screen.setDistance(v)
            SliderId.VIGNETTE -> Prefs.applyVignette(v)
        }
    }

    private fun fraction(id: SliderId) = range(id).let { (value(id) - it.start) / (it.endInclusive - it.start) }.coerceIn(0f, 1f)

    // ── Layout and baking ───────────────────────────────────────────────────

    /** Lays out the page's controls and bakes the panel. */
    private fun bake() {
        val c = Canvas(bitmap)
        val w = PANEL_W.toFloat(); val h = PANEL_H.toFloat()
        c.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR)
        paint.color = Color.argb(235, 18, 20, 28)
        c.drawRoundRect(RectF(0f, 0f, w, h), F_PANEL_R * w, F_PANEL_R * w, paint)
        paint.color = Color.argb(255, 28, 31, 42)
        c.drawRect(RectF(0f, 0f, F_NAV_W * w, h), paint)
        val nav = ArrayList<Action>()
        pages.forEachIndexed { i, p ->
            val r = RectF(NAV_ROW_L, NAV_ROW_T0 + i * NAV_ROW_STP, NAV_ROW_R, NAV_ROW_T0 + i * NAV_ROW_STP + NAV_ROW_H)
            paint.color = if (p == page) Color.rgb(48, 110, 200) else Color.rgb(40, 44, 58)
            c.drawRoundRect(r, 10f, 10f, paint)
            label(c, p.label, r.left + 20f, r.centerY() + 12f, 32f, Color.WHITE)
            nav += Action(r) { show(p) }
        }
        val regions = ArrayList<HitRegion>(); val actions = ArrayList<Action>(nav)
        val left = F_NAV_W * w + F_PAD_X * w
        when (page) {
            Page.ROOMS -> PreparedCinemaMesh.sources.forEachIndexed { i, source ->
                val name = GLRenderer.roomName(source)
                val r = RectF(left, NAV_ROW_T0 + i * NAV_ROW_STP, w - F_PAD_X * w, NAV_ROW_T0 + i * NAV_ROW_STP + NAV_ROW_H)
                paint.color = if (name == renderer.environment.name) Color.rgb(48, 110, 200) else Color.rgb(40, 44, 58)
                c.drawRoundRect(r, 10f, 10f, paint)
                label(c, name.replace('_', ' '), r.left + 20f, r.centerY() + 12f, 32f, Color.WHITE)
                actions += Action(r) { EnvironmentRequester(renderer)(name) }
            }
            Page.LIGHTING -> {
                val cards = listOf(
                    LightingCard(0.12f, 0.39f, 0.17f, LIT_TOG1_FY - LIT_TOG_HHF, LIT_TOG1_FY + LIT_TOG_HHF, LIT_SLD1_FY, "Ambilight", screen.ambilightEnabled, fraction(SliderId.BRIGHTNESS)),
                    LightingCard(0.40f, 0.59f, 0.39f, LIT_TOG2_FY - LIT_TOG_HHF, LIT_TOG2_FY + LIT_TOG_HHF, LIT_SLD2_FY, "Atmosphere", Prefs.atmosphericEnabled, fraction(SliderId.DIFFUSION)),
                )
                cards.forEachIndexed { i, card ->
                    paint.color = Color.argb(255, 30, 34, 46)
                    c.drawRoundRect(RectF(left, card.cardT * h, w - F_PAD_X * w, card.cardB * h), 14f, 14f, paint)
                    label(c, card.label, left + 24f, card.labelY * h + 14f, 34f, Color.WHITE)
                    val tog = RectF((LIT_TOG_FX - LIT_TOG_HWF) * w, card.togT * h, (LIT_TOG_FX + LIT_TOG_HWF) * w, card.togB * h)
                    toggle(c, tog, card.on)
                    regions += HitRegion(tog, HitKind.TOGGLE, toggleId = if (i == 0) ToggleId.AMBILIGHT else ToggleId.ATMOSPHERIC)
                    regions += slider(c, if (i == 0) SliderId.BRIGHTNESS else SliderId.DIFFUSION, card.sldY, card.t)
                }
                val chip = (LIT_SLD_FR - LIT_SLD_FL) * w / AmbilightEffect.values().size
                AmbilightEffect.values().forEachIndexed { i, e ->
                    val r = RectF(LIT_SLD_FL * w + i * chip + 3f, (LIT_STYLE_FY - LIT_STYLE_HH) * h, LIT_SLD_FL * w + (i + 1) * chip - 3f, (LIT_STYLE_FY + LIT_STYLE_HH) * h)
                    paint.color = if (Prefs.selectedEffect == i) Color.rgb(48, 110, 200) else Color.rgb(52, 56, 72)
                    c.drawRoundRect(r, 8f, 8f, paint)
                    label(c, e.name.take(6), r.left + 4f, r.bottom - 6f, 16f, Color.WHITE)
                    regions += HitRegion(r, HitKind.EFFECT, effectIndex = i)
                }
                label(c, "Saturation", left + 24f, LIT_SAT_SLD_FY * h + 10f, 30f, Color.WHITE)
                regions += slider(c, SliderId.SATURATION, LIT_SAT_SLD_FY, fraction(SliderId.SATURATION))
            }
            Page.SCREEN -> {
                val rows = listOf("Size" to SliderId.SCREEN_SCALE, "Distance" to SliderId.SCREEN_DISTANCE, "Vignette" to SliderId.VIGNETTE)
                rows.forEachIndexed { i, (name, id) ->
                    label(c, name, left + 24f, SCR_ROW_FY[i] * h + 10f, 30f, Color.WHITE)
                    regions += slider(c, id, SCR_ROW_FY[i], fraction(id))
                }
                label(c, "Curved screen", left + 24f, SCR_ROW_FY[3] * h + 10f, 30f, Color.WHITE)
                val tog = RectF((LIT_TOG_FX - LIT_TOG_HWF) * w, (SCR_ROW_FY[3] - LIT_TOG_HHF) * h, (LIT_TOG_FX + LIT_TOG_HWF) * w, (SCR_ROW_FY[3] + LIT_TOG_HHF) * h)
                toggle(c, tog, Prefs.curvedScreen)
                actions += Action(tog) { CurvedScreenToggle(!Prefs.curvedScreen) }
                label(c, "3D depth", left + 24f, SCR_ROW_FY[4] * h + 10f, 30f, Color.WHITE)
                val track = track(c, SCR_ROW_FY[4], Prefs.stereoDepth)
                actions += Action(track, drag = true) { StereoDepthApplier(it) }
            }
            Page.HDMI -> {
                val mode = UvcStreamEngine.HdmiMode.fromIndex(Prefs.hdmiResolution)
                label(c, "Resolution", left + 24f, HDMI_RES_FY * h + 10f, 30f, Color.WHITE)
                val less = RectF(HDMI_RES_L_FX * w - 30f, (HDMI_RES_FY - HDMI_RES_HH) * h, HDMI_RES_L_FX * w + 30f, (HDMI_RES_FY + HDMI_RES_HH) * h)
                val more = RectF(HDMI_RES_R_FX * w - 30f, less.top, HDMI_RES_R_FX * w + 30f, less.bottom)
                label(c, "\u25C0", less.left + 14f, less.bottom - 10f, 34f, Color.WHITE)
                label(c, "\u25B6", more.left + 14f, more.bottom - 10f, 34f, Color.WHITE)
                label(c, mode.name, HDMI_VAL_X - 300f, HDMI_RES_FY * h + 10f, 30f, Color.WHITE)
                actions += Action(less) { Prefs.applyHdmiResolution(Prefs.hdmiResolution - 1) }
                actions += Action(more) { Prefs.applyHdmiResolution(Prefs.hdmiResolution + 1) }
                val perf = RectF(left, (HDMI_PERF_FY - HDMI_RES_HH) * h, w - F_PAD_X * w, (HDMI_PERF_FY + HDMI_RES_HH) * h)
                label(c, "Performance", left + 24f, HDMI_PERF_FY * h + 10f, 30f, Color.WHITE)
                label(c, if (Prefs.coolMode) "Cool" else "Full", HDMI_VAL_X, HDMI_PERF_FY * h + 10f, 30f, Color.WHITE)
                actions += Action(perf) { Prefs.applyCoolMode(!Prefs.coolMode) }
            }
        }
        this.regions = regions; this.actions = actions
    }

    private fun label(c: Canvas, text: String, x: Float, y: Float, size: Float, colour: Int) {
        paint.color = colour; paint.textSize = size
        c.drawText(text, x, y, paint)
    }

    private fun toggle(c: Canvas, r: RectF, on: Boolean) {
        paint.color = if (on) Color.rgb(60, 170, 90) else Color.rgb(90, 94, 108)
        c.drawRoundRect(r, r.height() / 2, r.height() / 2, paint)
        paint.color = Color.WHITE
        c.drawCircle(if (on) r.right - r.height() / 2 else r.left + r.height() / 2, r.centerY(), r.height() / 2 - 3f, paint)
    }

    /** A slider track at row [fy] with its knob at [t]; its hit rect is taller than the line. */
    private fun track(c: Canvas, fy: Float, t: Float): RectF {
        val w = PANEL_W.toFloat(); val y = fy * PANEL_H
        paint.color = Color.rgb(70, 74, 90)
        c.drawRect(LIT_SLD_FL * w, y - 3f, LIT_SLD_FR * w, y + 3f, paint)
        paint.color = Color.rgb(48, 110, 200)
        c.drawRect(LIT_SLD_FL * w, y - 3f, LIT_SLD_FL * w + t * (LIT_SLD_FR - LIT_SLD_FL) * w, y + 3f, paint)
        paint.color = Color.WHITE
        c.drawCircle(LIT_SLD_FL * w + t * (LIT_SLD_FR - LIT_SLD_FL) * w, y, 14f, paint)
        return RectF(LIT_SLD_FL * w, y - 22f, LIT_SLD_FR * w, y + 22f)
    }

    private fun slider(c: Canvas, id: SliderId, fy: Float, t: Float): HitRegion {
        val r = track(c, fy, t)
        return HitRegion(r, HitKind.SLIDER, sliderId = id, sliderTrack = r)
    }

    // ── Drawing (GL thread) ─────────────────────────────────────────────────

    fun init() {
        if (texProgram != 0) return
        texProgram = GLRenderer.buildProgram(TEX_VS, TEX_FS)
        flatProgram = GLRenderer.buildProgram(FLAT_VS, FLAT_FS)
        val ids = IntArray(1); GLES30.glGenTextures(1, ids, 0); texture = ids[0]
        dirty = true
    }

    /** Draws the open panel over the screen, and the pointer's highlight. */
    fun draw(view: FloatArray, proj: FloatArray) {
        if (!isOpen) return
        if (dirty) {
            dirty = false
            bake()
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
        }
        if (texProgram == 0) return
        val model = screen.getScreenMatrix().also { Matrix.translateM(it, 0, 0f, 0f, 0.01f) }
        val mvp = GLRenderer.mvp(proj, view, model)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glEnable(GLES30.GL_BLEND); GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glUseProgram(texProgram)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(texProgram, "uMVP"), 1, false, mvp, 0)
        GLES30.glUniform1f(GLES30.glGetUniformLocation(texProgram, "uAlpha"), 1f)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0); GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(texProgram, "uTex"), 0)
        drawStrip(texProgram, panelQuad, 4, "aUV")
        pointer?.let { p ->
            // Highlight of the control under the pointer, and the pointer itself as a dot.
            (regions.map { it.rect } + actions.map { it.rect }).firstOrNull { it.contains(p.x, p.y) }?.let { r ->
                flat(mvp, panelCentre(r.centerX(), r.centerY()), r.width() / 2 * metresPerPx(), r.height() / 2 * metresPerPx(), 0.25f, highlightQuad, 4, GLES30.GL_TRIANGLE_STRIP)
            }
            flat(mvp, panelCentre(p.x, p.y), 0.012f, 0.012f, 0.9f, circle, CIRCLE_SEG + 2, GLES30.GL_TRIANGLE_FAN)
        }
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    }

    private fun metresPerPx() = QHALFW * PANEL_FILL * 2f / PANEL_W

    private fun panelCentre(px: Float, py: Float) = floatArrayOf(
        (px / PANEL_W - 0.5f) * 2f * QHALFW * PANEL_FILL, (0.5f - py / PANEL_H) * 2f * QHALFH * PANEL_FILL)

    private fun flat(mvp: FloatArray, at: FloatArray, sx: Float, sy: Float, alpha: Float, mesh: java.nio.FloatBuffer, count: Int, mode: Int) {
        val m = FloatArray(16); Matrix.setIdentityM(m, 0)
        Matrix.translateM(m, 0, at[0], at[1], 0.002f); Matrix.scaleM(m, 0, sx, sy, 1f)
        val out = FloatArray(16); Matrix.multiplyMM(out, 0, mvp, 0, m, 0)
        GLES30.glUseProgram(flatProgram)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(flatProgram, "uMVP"), 1, false, out, 0)
        GLES30.glUniform4f(GLES30.glGetUniformLocation(flatProgram, "uColor"), 0.55f, 0.75f, 1f, alpha)
        drawStrip(flatProgram, mesh, count, null, mode)
    }

    private fun drawStrip(program: Int, mesh: java.nio.FloatBuffer, count: Int, uv: String?, mode: Int = GLES30.GL_TRIANGLE_STRIP) {
        val aPos = GLES30.glGetAttribLocation(program, "aPos")
        mesh.position(0)
        GLES30.glVertexAttribPointer(aPos, 3, GLES30.GL_FLOAT, false, 20, mesh)
        GLES30.glEnableVertexAttribArray(aPos)
        if (uv != null) {
            val aUv = GLES30.glGetAttribLocation(program, uv)
            mesh.position(3)
            GLES30.glVertexAttribPointer(aUv, 2, GLES30.GL_FLOAT, false, 20, mesh)
            GLES30.glEnableVertexAttribArray(aUv)
        }
        GLES30.glDrawArrays(mode, 0, count)
    }
}
