package com.valsator.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.GLUtils
import android.net.Uri
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import java.util.concurrent.Executors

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
/** The transport bar's texture: the strip of the screen under the panel. */
private const val BAR_W = 1536
private const val BAR_H = 64
/** Browse rows shown at once. */
private const val BROWSE_ROWS = 9
/** Skip back / forward step. */
private const val SKIP_MS = 10_000L
/** Rows of the Screen panel, as fractions of the panel height. */
private val SCR_ROW_FY = floatArrayOf(0.25f, 0.40f, 0.55f, 0.70f, 0.85f)

/**
 * The in-screen menu: a panel baked with Canvas into a texture and drawn on the screen quad, with a
 * nav column (Rooms, Lighting, Screen, HDMI) and one page for each. Touches (mono) and the right
 * controller's aim ray and trigger (XR) tap and drag its controls.
 */
class ScreenOverlayUI(
    private val context: Context,
    private val renderer: GLRenderer,
    private val screen: ScreenController,
    private val xr: XRApplicationManager,
) {
    enum class Page(val label: String) { ROOMS("Rooms"), LIGHTING("Lighting"), SCREEN("Screen"), HDMI("HDMI"), BROWSE("Browse") }
    enum class Source(val label: String) { USB("USB / SD"), SMB("SMB"), AURALINK("AuraLink") }

    /** One listed entry: a folder opens, a file plays. */
    class BrowseRow(val name: String, val isFolder: Boolean, val thumbKey: String? = null, val open: () -> Unit)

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
    // Browse: the chosen source, its rows, the path as (id, label) crumbs, and what plays.
    @Volatile var source: Source? = null
        private set
    @Volatile var rows: List<BrowseRow> = emptyList()
        private set
    @Volatile var crumbs: List<Pair<String, String>> = emptyList()
        private set
    private var rowOffset = 0
    /** The share-relative folder of the smb:// URI the app was last started with. */
    @Volatile var smbHome = ""
    private var playlist: List<() -> Pair<Uri, Uri?>> = emptyList()
    private var playing = -1
    private val thumbnails = ThumbnailCache()
    private var auraSignature = ""
    private var audioChoice = 0
    private var subtitleChoice = -1
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val barBitmap = Bitmap.createBitmap(BAR_W, BAR_H, Bitmap.Config.ARGB_8888)
    private var barTexture = 0
    private var barState = ""
    private val barQuad = GLRenderer.floatBuffer(GLRenderer.screenQuad(QHALFW, QHALFH * (1f - PANEL_FILL) / 2f))
    private var subtitleTexture = 0
    private var subtitleText = ""
    private var subtitleAspect = 1f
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
        pointer = p
        barFraction(p)?.let { fx -> pressBar(fx); return }
        if (p == null || p.x < 0f || p.y < 0f || p.x > PANEL_W || p.y > PANEL_H) { close(); return }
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
        val x = if (track.top < 0f) barFraction(p, anyHeight = true) ?: return else p.x
        set(((x - track.left) / track.width()).coerceIn(0f, 1f))
        dirty = true
    }

    // ── Transport bar ───────────────────────────────────────────────────────

    /** Across the screen (0..1) where [p] falls on the transport bar under the panel; null off the bar or with no video. */
    private fun barFraction(p: PointF?, anyHeight: Boolean = false): Float? {
        if (p == null || !renderer.player.isOpen) return null
        val localY = (0.5f - p.y / PANEL_H) * 2f * QHALFH * PANEL_FILL
        if (!anyHeight && (localY > -QHALFH * PANEL_FILL || localY < -QHALFH)) return null
        return ((p.x / PANEL_W - 0.5f) * PANEL_FILL + 0.5f)
    }

    private fun pressBar(fx: Float) {
        val player = renderer.player
        fun near(x: Float) = kotlin.math.abs(fx - x) < 0.022f
        // Bar tracks are kept in screen fractions; a negative top marks them for drag().
        fun track(l: Float, r: Float, set: (Float) -> Unit) = startDrag(RectF(l, -1f, r, 0f)) { t -> main.post { set(t) } }
        when {
            near(TBF_SRC) -> show(Page.BROWSE)
            near(TBF_REPEAT) -> main.post { player.repeatOne = !player.repeatOne }
            near(TBF_PREVF) -> playAt(playing - 1)
            near(TBF_SKIPB) -> main.post { player.seekTo(player.positionMs() - SKIP_MS) }
            near(TBF_TOGGLE) -> main.post { if (player.isPlaying()) player.pause() else player.play() }
            near(TBF_SKIPF) -> main.post { player.seekTo(player.positionMs() + SKIP_MS) }
            near(TBF_NEXTF) -> playAt(playing + 1)
            fx in TBF_SEEKL..TBF_SEEKR -> track(TBF_SEEKL, TBF_SEEKR) { player.seekTo((it * player.durationMs()).toLong()) }
            near(TBF_VOL_ICON) -> main.post { player.muted = !player.muted }
            fx in TBF_VOL_START..TBF_VOL_END -> track(TBF_VOL_START, TBF_VOL_END) { player.setVolume(it) }
        }
        dirty = true
    }

    private fun time(ms: Long) = (ms / 1000).let { "%d:%02d:%02d".format(it / 3600, it / 60 % 60, it % 60) }

    private fun bakeBar(state: String) {
        val player = renderer.player
        val c = Canvas(barBitmap); val w = BAR_W.toFloat(); val h = BAR_H.toFloat()
        c.drawColor(Color.argb(230, 14, 16, 22), android.graphics.PorterDuff.Mode.SRC)
        fun icon(x: Float, text: String, on: Boolean = false) = label(c, text, x * w - 14f, h * 0.7f, 30f, if (on) Color.rgb(90, 170, 255) else Color.WHITE)
        icon(TBF_SRC, "\u2630"); icon(TBF_REPEAT, "\u21BB", player.repeatOne); icon(TBF_PREVF, "\u23EE"); icon(TBF_SKIPB, "\u23EA")
        icon(TBF_TOGGLE, if (player.isPlaying()) "\u23F8" else "\u25B6"); icon(TBF_SKIPF, "\u23E9"); icon(TBF_NEXTF, "\u23ED")
        icon(TBF_VOL_ICON, if (player.muted) "\u2715" else "\u266A", player.muted)
        val duration = player.durationMs(); val position = player.positionMs()
        label(c, time(position), TBF_TIME_ELAPSED * w - 20f, h * 0.65f, 24f, Color.WHITE)
        label(c, time(duration), TBF_TIME_TOTAL * w - 20f, h * 0.65f, 24f, Color.WHITE)
        fun bar(l: Float, r: Float, t: Float) {
            paint.color = Color.rgb(70, 74, 90); c.drawRect(l * w, h / 2 - 3f, r * w, h / 2 + 3f, paint)
            paint.color = Color.rgb(48, 110, 200); c.drawRect(l * w, h / 2 - 3f, (l + (r - l) * t.coerceIn(0f, 1f)) * w, h / 2 + 3f, paint)
        }
        bar(TBF_SEEKL, TBF_SEEKR, if (duration > 0) position.toFloat() / duration else 0f)
        bar(TBF_VOL_START, TBF_VOL_END, if (player.muted) 0f else player.getVolume())
        barState = state
    }

    // ── Browse ──────────────────────────────────────────────────────────────

    fun chooseSource(s: Source) {
        source = s; crumbs = emptyList(); rows = emptyList(); rowOffset = 0; dirty = true
        when (s) {
            Source.USB -> {
                val tree = UsbSaf.savedTreeUri(context)
                if (tree == null || !UsbSaf.hasValidGrant(context)) (context as? MainActivity)?.requestUsbTree()
                else listUsb(tree, UsbSaf.rootDocId(tree), listOf(UsbSaf.rootDocId(tree) to "USB / SD"))
            }
            Source.SMB -> renderer.player.smbConnection?.let { listSmb(it, smbHome) }
                ?: Log.w(LOG_TAG, "Browse: no SMB share; start the app with an smb:// URI")
            Source.AURALINK -> listServers()
        }
    }

    /** The USB/SD tree the user just granted. */
    fun browseUsb(tree: Uri) {
        source = Source.USB
        listUsb(tree, UsbSaf.rootDocId(tree), listOf(UsbSaf.rootDocId(tree) to "USB / SD"))
    }

    private fun showRows(list: List<BrowseRow>, path: List<Pair<String, String>>) {
        rows = list; crumbs = path; rowOffset = 0; dirty = true
    }

    private fun listUsb(tree: Uri, docId: String, path: List<Pair<String, String>>): Unit = io.execute {
        val children = UsbSaf.listChildren(context, tree, docId)
        val files = children.filter { !it.isFolder }.map { row -> { Uri.parse(row.uri) to UsbSaf.findSidecar(context, tree, docId, row.name) } }
        var f = 0
        showRows(children.map { row ->
            if (row.isFolder) BrowseRow(row.name, true) { listUsb(tree, row.uri, path + (row.uri to row.name)) }
            else f++.let { i -> BrowseRow(row.name, false, row.uri) { play(files, i) } }
        }, path)
        for (row in children) if (!row.isFolder && synchronized(thumbnails) { row.uri !in thumbnails }) try {
            val thumb = context.contentResolver.loadThumbnail(Uri.parse(row.uri), Size(160, 90), null)
            synchronized(thumbnails) { thumbnails[row.uri] = thumb }
            dirty = true
        } catch (e: Exception) { Log.d(LOG_TAG, "Browse: no thumbnail for ${row.name}: ${e.message}") }
    }

    private fun listSmb(conn: SmbConnection, dir: String): Unit = io.execute {
        val entries = try { conn.listDir(dir) } catch (e: Exception) { Log.e(LOG_TAG, "Browse SMB $dir: ${e.message}"); emptyList() }
        fun uriOf(path: String) = Uri.Builder().scheme("smb")
            .encodedAuthority("${Uri.encode(conn.cfg.user)}:${Uri.encode(conn.cfg.pass)}@${conn.cfg.host}")
            .path("/${conn.cfg.share}/${path.replace('\\', '/')}").build()
        val files = entries.filter { !it.isFolder }.map { e -> { uriOf(e.path) to conn.findSidecar(dir, e.name)?.let(::uriOf) } }
        val path = listOf("" to conn.cfg.share) + dir.split('\\').filter { it.isNotEmpty() }.let { parts ->
            parts.indices.map { i -> parts.take(i + 1).joinToString("\\") to parts[i] }
        }
        var f = 0
        showRows(entries.map { e ->
            if (e.isFolder) BrowseRow(e.name, true) { listSmb(conn, e.path) }
            else f++.let { i -> BrowseRow(e.name, false) { play(files, i) } }
        }, path)
    }

    private fun listServers() {
        val servers = AuraLinkDiscovery.list()
        auraSignature = servers.joinToString(transform = ServerSignature)
        showRows(servers.map { server -> BrowseRow(server.name, true) { io.execute {
            val tree = AuraLinkDiscovery.fetchTree(server)
            Log.i(LOG_TAG, "AuraLink ${server.name}: ${tree.joinToString(transform = AuraLinkNameSelector)}")
            showNodes(tree, listOf("" to "AuraLink", server.ip to server.name))
        } } }, listOf("" to "AuraLink"))
    }

    private fun showNodes(nodes: List<AuraNode>, path: List<Pair<String, String>>) {
        val files = nodes.filter { !it.isFolder }.map { n -> { Uri.parse(n.url) to null } }
        var f = 0
        showRows(nodes.map { n ->
            if (n.isFolder) BrowseRow(n.name, true) { showNodes(n.children, path + (n.name to n.name)) }
            else f++.let { i -> BrowseRow(n.name, false) { play(files, i) } }
        }, path)
    }

    /** Plays file [i] of a folder's [files]; previous and next then walk that folder. */
    private fun play(files: List<() -> Pair<Uri, Uri?>>, i: Int) {
        playlist = files
        playAt(i)
    }

    private fun playAt(i: Int) {
        val resolve = playlist.getOrNull(i) ?: return
        playing = i
        renderer.stopHdmi()
        io.execute {
            val (uri, sidecar) = resolve()
            main.post { renderer.player.open(uri, sidecar) }
        }
        close()
    }

    private fun menuBrowse(c: Canvas, left: Float, actions: MutableList<Action>) {
        val w = PANEL_W.toFloat(); val h = PANEL_H.toFloat()
        Source.values().forEachIndexed { i, s ->
            val r = RectF(left + i * 250f, 0.06f * h, left + i * 250f + 236f, 0.06f * h + NAV_ROW_H)
            paint.color = if (s == source) Color.rgb(48, 110, 200) else Color.rgb(40, 44, 58)
            c.drawRoundRect(r, 10f, 10f, paint)
            label(c, s.label, r.left + 16f, r.centerY() + 11f, 28f, Color.WHITE)
            actions += Action(r) { chooseSource(s) }
        }
        val player = renderer.player
        if (player.isOpen) {
            val audio = player.audioTracks; val subs = player.subtitleTracks
            val a = RectF(w - 430f, 0.06f * h, w - 230f, 0.06f * h + NAV_ROW_H)
            val t = RectF(w - 220f, a.top, w - 20f, a.bottom)
            paint.color = Color.rgb(40, 44, 58); c.drawRoundRect(a, 10f, 10f, paint); c.drawRoundRect(t, 10f, 10f, paint)
            label(c, audio.getOrNull(audioChoice)?.label?.take(11) ?: "Audio", a.left + 12f, a.centerY() + 10f, 24f, Color.WHITE)
            label(c, subs.getOrNull(subtitleChoice)?.label?.take(11) ?: "Subs off", t.left + 12f, t.centerY() + 10f, 24f, Color.WHITE)
            actions += Action(a) { if (audio.isNotEmpty()) { audioChoice = (audioChoice + 1) % audio.size; main.post { player.selectAudioTrack(audioChoice) } } }
            actions += Action(t) { subtitleChoice = if (subtitleChoice + 1 >= subs.size) -1 else subtitleChoice + 1; main.post { player.selectSubtitleTrack(subtitleChoice) } }
        }
        label(c, crumbs.joinToString(" \u203A ", transform = CrumbLabel), left, 0.19f * h, 28f, Color.LTGRAY)
        val up = RectF(w - 160f, 0.14f * h, w - 100f, 0.21f * h); val down = RectF(w - 90f, up.top, w - 30f, up.bottom)
        if (rows.size > BROWSE_ROWS) {
            label(c, "\u25B2", up.left + 14f, up.bottom - 12f, 32f, Color.WHITE); label(c, "\u25BC", down.left + 14f, down.bottom - 12f, 32f, Color.WHITE)
            actions += Action(up) { rowOffset = (rowOffset - BROWSE_ROWS).coerceAtLeast(0) }
            actions += Action(down) { if (rowOffset + BROWSE_ROWS < rows.size) rowOffset += BROWSE_ROWS }
        }
        rows.drop(rowOffset).take(BROWSE_ROWS).forEachIndexed { i, row ->
            val top = 0.23f * h + i * NAV_ROW_STP
            val r = RectF(left, top, w - F_PAD_X * w, top + NAV_ROW_H)
            paint.color = Color.rgb(36, 40, 54); c.drawRoundRect(r, 10f, 10f, paint)
            val thumb = row.thumbKey?.let { synchronized(thumbnails) { thumbnails[it] } }
            if (thumb != null && !thumb.isRecycled) c.drawBitmap(thumb, null, RectF(r.left + 6f, r.top + 4f, r.left + 82f, r.bottom - 4f), paint)
            label(c, (if (row.isFolder) "\uD83D\uDCC1 " else "") + row.name, r.left + 96f, r.centerY() + 11f, 28f, Color.WHITE)
            actions += Action(r) { row.open() }
        }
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
            Page.BROWSE -> menuBrowse(c, left, actions)
            Page.HDMI -> {
                val input = RectF(left, 0.12f * h, w - F_PAD_X * w, 0.12f * h + NAV_ROW_H)
                paint.color = if (renderer.hdmiActive) Color.rgb(48, 110, 200) else Color.rgb(40, 44, 58)
                c.drawRoundRect(input, 10f, 10f, paint)
                label(c, if (renderer.hdmiActive) "HDMI input on \u2013 tap to leave" else "Show HDMI input", input.left + 20f, input.centerY() + 11f, 30f, Color.WHITE)
                actions += Action(input) { if (renderer.hdmiActive) renderer.stopHdmi() else renderer.startHdmi() }
                val audio = RectF(left, (HDMI_AUDIO_FY - HDMI_RES_HH) * h, w - F_PAD_X * w, (HDMI_AUDIO_FY + HDMI_RES_HH) * h)
                label(c, "HDMI sound", left + 24f, HDMI_AUDIO_FY * h + 10f, 30f, Color.WHITE)
                val audioToggle = RectF((LIT_TOG_FX - LIT_TOG_HWF) * w, (HDMI_AUDIO_FY - LIT_TOG_HHF) * h, (LIT_TOG_FX + LIT_TOG_HWF) * w, (HDMI_AUDIO_FY + LIT_TOG_HHF) * h)
                toggle(c, audioToggle, renderer.hdmiAudioOn)
                actions += Action(audio) { renderer.setHdmiAudio(!renderer.hdmiAudioOn) }
                val mode = UvcStreamEngine.HdmiMode.fromIndex(Prefs.hdmiResolution)
                val less = RectF(HDMI_RES_L_FX * w - 30f, (HDMI_RES_FY - HDMI_RES_HH) * h, HDMI_RES_L_FX * w + 30f, (HDMI_RES_FY + HDMI_RES_HH) * h)
                label(c, "Resolution", less.right + 20f, HDMI_RES_FY * h + 10f, 30f, Color.WHITE)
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
        val ids = IntArray(3); GLES30.glGenTextures(3, ids, 0); texture = ids[0]; barTexture = ids[1]; subtitleTexture = ids[2]
        dirty = true
    }

    /** Draws the open panel over the screen, and the pointer's highlight. */
    fun draw(view: FloatArray, proj: FloatArray) {
        if (!isOpen) return
        if (page == Page.BROWSE && source == Source.AURALINK && crumbs.size <= 1 &&
            AuraLinkDiscovery.list().joinToString(transform = ServerSignature) != auraSignature) listServers()
        if (dirty) {
            dirty = false
            bake()
            upload(texture, bitmap)
        }
        if (texProgram == 0) return
        val model = screen.getScreenMatrix().also { Matrix.translateM(it, 0, 0f, 0f, 0.01f) }
        val mvp = GLRenderer.mvp(proj, view, model)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glEnable(GLES30.GL_BLEND); GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        drawTexture(mvp, texture, panelQuad)
        if (renderer.player.isOpen) {
            val player = renderer.player
            val state = "${player.positionMs() / 1000}/${player.durationMs() / 1000}/${player.isPlaying()}/${player.repeatOne}/${player.muted}/${player.getVolume()}"
            if (state != barState) { bakeBar(state); upload(barTexture, barBitmap) }
            val barModel = screen.getScreenMatrix().also { Matrix.translateM(it, 0, 0f, -QHALFH * (1f + PANEL_FILL) / 2f, 0.01f) }
            drawTexture(GLRenderer.mvp(proj, view, barModel), barTexture, barQuad)
        }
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

    private fun upload(tex: Int, bmp: Bitmap) {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmp, 0)
    }

    private fun drawTexture(mvp: FloatArray, tex: Int, quad: java.nio.FloatBuffer) {
        GLES30.glUseProgram(texProgram)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(texProgram, "uMVP"), 1, false, mvp, 0)
        GLES30.glUniform1f(GLES30.glGetUniformLocation(texProgram, "uAlpha"), 1f)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0); GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(texProgram, "uTex"), 0)
        drawStrip(texProgram, quad, 4, "aUV")
    }

    /** The player's subtitle text under the picture, at Prefs.subtitleSizePercent. */
    fun drawSubtitles(view: FloatArray, proj: FloatArray, pictureHalfHeight: Float) {
        val text = renderer.player.currentCue
        if (text.isEmpty() || texProgram == 0) return
        if (text != subtitleText) {
            subtitleText = text
            val lines = text.split('\n')
            paint.textSize = 56f * Prefs.subtitleSizePercent / 100f
            val width = (lines.maxOf { paint.measureText(it) } + 40f).toInt().coerceAtLeast(1)
            val height = (lines.size * paint.textSize * 1.25f + 20f).toInt()
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp); c.drawColor(Color.argb(150, 0, 0, 0))
            lines.forEachIndexed { i, l -> label(c, l, 20f, (i + 1) * paint.textSize * 1.2f, paint.textSize, Color.WHITE) }
            upload(subtitleTexture, bmp); bmp.recycle()
            subtitleAspect = width.toFloat() / height
        }
        // One line of 100 % text stands 0.09 m tall under the picture.
        val halfH = 0.045f * Prefs.subtitleSizePercent / 100f * (subtitleText.count { it == '\n' } + 1)
        val model = screen.getScreenMatrix().also {
            Matrix.translateM(it, 0, 0f, -pictureHalfHeight - halfH - 0.02f, 0.01f)
            Matrix.scaleM(it, 0, halfH * subtitleAspect, halfH, 1f)
        }
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glEnable(GLES30.GL_BLEND); GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        drawTexture(GLRenderer.mvp(proj, view, model), subtitleTexture, highlightQuad)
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
