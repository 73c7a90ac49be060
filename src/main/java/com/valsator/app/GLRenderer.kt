package com.valsator.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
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

// The video texture holds the picture bottom row first; the quad's v runs from the top.
private val SCREEN_FS = """#version 300 es
precision mediump float;
in vec2 vUv; uniform sampler2D uTex; uniform int uHasVideo; uniform float uBrightness; uniform float uVignette;
out vec4 o;
void main(){
  vec3 c = uHasVideo == 1 ? texture(uTex, vec2(vUv.x, 1.0 - vUv.y)).rgb * uBrightness : vec3(0.12, 0.12, 0.14);
  float v = 1.0 - uVignette * smoothstep(0.35, 0.75, length(vUv - 0.5));
  o = vec4(c * v, 1.0);
}"""

private val BLIT_VS = """#version 300 es
in vec3 aPos; in vec2 aUv; uniform mat4 uTexMatrix; out vec2 vUv;
void main(){ vUv = (uTexMatrix * vec4(aUv.x, 1.0 - aUv.y, 0.0, 1.0)).xy; gl_Position = vec4(aPos, 1.0); }"""

private val BLIT_FS = """#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
in vec2 vUv; uniform samplerExternalOES uTex; out vec4 o;
void main(){ o = texture(uTex, vUv); }"""

/**
 * Draws the cinema scene: once per eye through the XR render manager in stereo, else once from the
 * head camera. The screen quad is 2.5 × 1.40625 m at [ScreenController.getScreenMatrix].
 */
class GLRenderer(
    private val context: Context,
    private val xr: XRApplicationManager,
    private val screen: ScreenController,
) : GLSurfaceView.Renderer {

    val player = VideoPlayerManager(context, this)
    private val vrVideo = VRVideoRenderer()

    private var screenProgram = 0
    private var blitProgram = 0
    private var quad: FloatBuffer = screenQuadFor(ScreenGeometryConfig.ASPECT_RATIO_16_9)
    private val fullscreen: FloatBuffer = floatBuffer(screenQuad(1f, 1f))
    @Volatile private var videoAspect = ScreenGeometryConfig.ASPECT_RATIO_16_9
    private var quadAspect = videoAspect
    private var fbo = 0
    /** The right view of a 3D Blu-ray; the left one goes to [videoTexture]. */
    private var mvcRightTexture = 0
    /** The picture as a 2D texture, written each frame by [blitVideoFrame]. */
    var videoTexture = 0
        private set
    val environment = EnvironmentRenderer()
    val seatRenderer = SeatRenderer()
    private val seatSelection = SeatSelection()
    private val screenLight = CinemaScreenLight()
    private val gpuTiming = DevCinemaGpuTiming()
    /** Room space to world: the room turned to face the screen, its front wall just behind it. */
    val roomModel = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    @Volatile private var pendingEnvironment: String? = null
    /** The seat the viewer sits in, or -1 for the default place. */
    @Volatile var seatIndex = -1
    /** While the menu is open, seat picking stays off. */
    @Volatile var menuOpen = false
    // Light from the picture.
    val captureCard = CaptureCardManager()
    private val letterbox = LetterboxDetector()
    private val ambilightProcessor = AmbilightProcessor()
    private val auraAnalyser = AuraLightColourAnalyser()
    val ambilight = AmbilightRenderer()
    val halo = AuraLightHalo()
    val ambientField = AmbientFieldRenderer()
    val volumetric = VolumetricAuraRenderer()
    val rearLight = RearLightVolume()
    private val projector = AmbilightProjector()
    private var projectorPlanes = false
    /** The edge colours (80 × RGBA) after the selected effect, as the lights show them. */
    var ambilightColours = FloatArray(AMBILIGHT_TOTAL_SEGMENTS * 4)
        private set
    /** The picture's 15 zones, as the rear light shows them. */
    var zones: Array<AuraLightZone> = emptyArray()
        private set
    private var lastLuminance = 0f
    private var frameCount = 0
    private val startMs = android.os.SystemClock.uptimeMillis()
    /** Where the picture's colours come from: a small copy of the video texture read back. */
    var readPicture: () -> Bitmap? = { readBackPicture() }
    private var readFbo = 0
    private val readBuffer = ByteBuffer.allocateDirect(READ_W * READ_H * 4).order(ByteOrder.nativeOrder())
    val overlay = ScreenOverlayUI(context, this, screen, xr)
    /** Beside the screen while passthrough is built in (FeatureFlags.ENABLE_PASSTHROUGH). */
    private val passthroughManager = if (FeatureFlags.ENABLE_PASSTHROUGH) PassthroughBrightnessManager(context) else null
    private val passthroughSlider = passthroughManager?.let { PassthroughBrightnessSlider(it) }
    private var passthroughApplied = false
    // HDMI capture: Camera2 for external cameras, or raw UVC behind FeatureFlags.ENABLE_HDMI_CAPTURE.
    val hdmi = HdmiCameraManager()
    val hdmiAudio = HdmiAudioPassthrough()
    private val uvc = UvcStreamEngine()
    /** HDMI is the picture's source. */
    @Volatile var hdmiActive = false
        private set
    /** The HDMI panel's audio row. */
    @Volatile var hdmiAudioOn = true
        private set
    @Volatile private var hdmiReleasePending = false
    /** Set when the user picks HDMI input or turns its sound on: the permissions may then be asked for once. */
    @Volatile private var hdmiMayAsk = false
    /** The screen shows a picture: a video, or the HDMI input. */
    private val pictureOn get() = player.isOpen || hdmiActive
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var pendingFallback: Triple<Uri, Int, Int>? = null
    private var vrFor: Uri? = null
    private var vrModes: IntArray? = null
    private var viewportW = 1
    private var viewportH = 1

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        xr.onGlSurfaceCreated()
        screenProgram = buildProgram(SCREEN_VS, SCREEN_FS)
        blitProgram = buildProgram(BLIT_VS, BLIT_FS)
        player.initGl()
        pendingFallback?.let { (uri, w, h) -> pendingFallback = null; mainHandler.post { handleUnsupportedVideo(uri, w, h) } }
        vrVideo.init()
        seatSelection.init()
        overlay.init()
        passthroughSlider?.init()
        ambilight.init(); ambilight.markDirty()
        halo.init(); ambientField.init(); volumetric.init(); rearLight.init(); projector.init()
        if (xr.status().hasOpenXRLoader) XrNativeBridge.setFurnitureEnabled(Prefs.furnitureLighting)
        if (!pictureOn && !captureCard.isStreaming) captureCard.startBitmapOnly()
        seatRenderer.init(context)
        if (pendingEnvironment == null && environment.name == null) pendingEnvironment = roomName(PreparedCinemaMesh.sources.first())
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        Log.i(LOG_TAG, "GLRenderer: surface created, mode=${xr.xrRenderManager()?.renderMode ?: RenderMode.ANDROID_MONO}")
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewportW = width.coerceAtLeast(1); viewportH = height.coerceAtLeast(1)
        GLES30.glViewport(0, 0, viewportW, viewportH)
    }

    override fun onDrawFrame(gl: GL10?) {
        pendingEnvironment?.let { pendingEnvironment = null; loadEnvironment(it) }
        val rm = xr.xrRenderManager()
        feedAudioPose(seated(xr.headCamera().viewMatrix))
        player.updateTexture()
        if (player.mvcActive) uploadMvcFrame() else if (player.isOpen) VideoBlitAction(this, player)()
        updateHdmi()
        updateScreenLight()
        updatePictureLight()
        overlay.updateController()
        if (passthroughManager != null && !passthroughApplied && rm?.renderMode == RenderMode.XR_STEREO) {
            passthroughManager.applyToCompositor(); passthroughApplied = true
        }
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

    /** A touch for the passthrough slider, at the world point where it meets the screen's plane. */
    fun passthroughTouch(origin: FloatArray, dir: FloatArray, down: Boolean): Boolean {
        val slider = passthroughSlider ?: return false
        val local = screenHit(origin, dir) ?: return false
        val world = FloatArray(4); Matrix.multiplyMV(world, 0, screen.getScreenMatrix(), 0, floatArrayOf(local[0], local[1], 0f, 1f), 0)
        return slider.handleTouch(world[0], world[1], down)
    }

    /** The mono path's view (seated) and projection, and the size of the view they fill. */
    fun monoMatrices(): Pair<FloatArray, FloatArray> = xr.headCamera().let { seated(it.viewMatrix) to monoProjection(it) }
    val viewSize get() = viewportW to viewportH

    /** The world-space ray (origin, direction) through view pixel ([x], [y]) of the mono view. */
    fun monoRay(x: Float, y: Float): Pair<FloatArray, FloatArray> {
        val (view, proj) = monoMatrices()
        val inv = FloatArray(16); Matrix.invertM(inv, 0, mvp(proj, view, IDENTITY), 0)
        val nx = x / viewportW * 2f - 1f; val ny = 1f - y / viewportH * 2f
        val near = FloatArray(4); val far = FloatArray(4)
        Matrix.multiplyMV(near, 0, inv, 0, floatArrayOf(nx, ny, -1f, 1f), 0)
        Matrix.multiplyMV(far, 0, inv, 0, floatArrayOf(nx, ny, 1f, 1f), 0)
        val o = FloatArray(3) { near[it] / near[3] }
        return o to FloatArray(3) { far[it] / far[3] - o[it] }
    }

    /** Where a world-space ray meets the screen's plane, in the screen's own unscaled metres; null if it does not. */
    fun screenHit(origin: FloatArray, dir: FloatArray): FloatArray? {
        val inv = FloatArray(16); Matrix.invertM(inv, 0, screen.getScreenMatrix(), 0)
        val o = FloatArray(4); val d = FloatArray(4)
        Matrix.multiplyMV(o, 0, inv, 0, floatArrayOf(origin[0], origin[1], origin[2], 1f), 0)
        Matrix.multiplyMV(d, 0, inv, 0, floatArrayOf(dir[0], dir[1], dir[2], 0f), 0)
        if (kotlin.math.abs(d[2]) < 1e-6f) return null
        val t = -o[2] / d[2]
        return if (t < 0f) null else floatArrayOf(o[0] + t * d[0], o[1] + t * d[1])
    }

    /** Tracking space to world: where the picked seat put the viewer's eye (0 when standing). */
    fun seatOffset(): FloatArray {
        val seat = seatRenderer.seats.getOrNull(seatIndex) ?: return FloatArray(3)
        val eye = FloatArray(4); Matrix.multiplyMV(eye, 0, roomModel, 0, seat.eye, 0)
        return eye.copyOf(3)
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
        // Side speakers at the listener's depth; rear ones behind it, at the back wall of a room.
        val listenerDepth = -c[2]
        val room = if (environment.name != null) environment.bounds else null
        val rearDepth = room?.let { screenCentreInRoom()[2] - it[2] - WALL_INSET_M } ?: (listenerDepth + REAR_SPEAKER_BEHIND_M)
        val halfWidth = room?.let { (it[3] - it[0]) * 0.5f - WALL_INSET_M } ?: 0f
        CinemaAudioExperiment.poseListener?.update(view, model, width, height, listenerDepth, rearDepth, halfWidth)
    }

    /** Asks for the room `name` (a file of `assets/environments`); it loads on the GL thread. */
    fun requestEnvironment(name: String) {
        pendingEnvironment = name
    }

    private fun loadEnvironment(name: String) {
        if (!environment.load(context, name)) { Log.w(LOG_TAG, "GLRenderer: no room $name"); return }
        val b = environment.bounds
        // Room space has the screen at +z; turned about y, the front wall stands 0.5 m behind the
        // screen's default place and the floor 1.2 m under the default eye.
        Matrix.setIdentityM(roomModel, 0)
        Matrix.translateM(roomModel, 0, 0f, -1.2f - b[1], b[5] - ScreenGeometryConfig.DEFAULT_SCREEN_DISTANCE_METRES - 0.5f)
        Matrix.rotateM(roomModel, 0, 180f, 0f, 1f, 0f)
        seatRenderer.seats = seatsFor(name)
        seatIndex = -1
        CinemaAudioExperiment.poseListener?.roomBounds(b.copyOf(), screenCentreInRoom())
    }

    private fun screenCentreInRoom(): FloatArray {
        val inv = FloatArray(16); Matrix.invertM(inv, 0, roomModel, 0)
        val m = screen.getScreenMatrix(); val out = FloatArray(4)
        Matrix.multiplyMV(out, 0, inv, 0, floatArrayOf(m[12], m[13], m[14], 1f), 0)
        return out.copyOf(3)
    }

    /** The eye moved to the picked seat: [view] then the step from that seat's eye to the origin. */
    private fun seated(view: FloatArray): FloatArray {
        if (seatIndex !in seatRenderer.seats.indices) return view
        val eye = seatOffset()
        val out = FloatArray(16)
        Matrix.translateM(out, 0, view, 0, -eye[0], -eye[1], -eye[2])
        return out
    }

    /** The picture's light on the room, from the video texture; none while no video plays. */
    private fun updateScreenLight() {
        val source = if (pictureOn) videoTexture else 0
        val now = android.os.SystemClock.uptimeMillis()
        if (screenLight.needsUpdate(source, now)) screenLight.update(source, source, now, quadAspect, quadAspect)
        environment.screenLightTexture = screenLight.texture
        environment.screenLightStrength = CinemaScreenLight.strengthForSlider(Prefs.screenLighting)
        screenCentreInRoom().copyInto(environment.screenCentre)
        val w = ScreenGeometryConfig.DEFAULT_SCREEN_WIDTH_METRES * screen.currentScale
        environment.screenSize[0] = minOf(w, w * quadAspect / ScreenGeometryConfig.ASPECT_RATIO_16_9)
        environment.screenSize[1] = environment.screenSize[0] / quadAspect
    }

    /**
     * Every few frames: the picture (cropped to its content) gives the edge colours, with the
     * selected effect, and the 15 zones; with no video the capture card's test pattern does. The
     * halo blurs the video texture each frame.
     */
    private fun updatePictureLight() {
        val effect = AmbilightEffect.values()[Prefs.selectedEffect.coerceIn(0, AmbilightEffect.values().lastIndex)]
        val scale = screen.currentScale
        if (pictureOn && captureCard.isStreaming) captureCard.stop()
        if (frameCount++ % ANALYSE_EVERY == 0) {
            if (pictureOn) readPicture()?.let { picture ->
                letterbox.analyze(picture)
                val top = (letterbox.contentVTop * picture.height).toInt()
                val bottom = (letterbox.contentVBot * picture.height).toInt().coerceIn(top + 1, picture.height)
                val content = if (top == 0 && bottom == picture.height) picture
                    else Bitmap.createBitmap(picture, 0, top, picture.width, bottom - top)
                val raw = ambilightProcessor.processFrame(content)
                val luminance = AmbilightEffects.calculateLuminance(raw)
                ambilightColours = AmbilightEffects.apply(effect, raw, android.os.SystemClock.uptimeMillis() - startMs,
                    Prefs.brightness, Prefs.saturation, lastLuminance, luminance).copyOf()
                lastLuminance = luminance
                zones = auraAnalyser.analyzeFrame(content)
            } else if (captureCard.isStreaming) {
                captureCard.activeEffect = effect
                ambilightColours = captureCard.getAmbilightColours().copyOf()
                zones = auraAnalyser.analyzeFrame(captureCard.latestBitmap)
            }
            ambilight.updateColours(ambilightColours)
            ambientField.updateAmbientColor(ambilightColours)
            if (zones.size >= 15) rearLight.updateRearLighting(zones, scale)
        }
        val position = screen.getScreenPosition()
        ambilight.buildGeometry(scale, 0f, 0f)
        halo.intensity = Prefs.diffusion
        halo.updateScreenPosition(position, scale)
        volumetric.updateScreenPosition(position, scale)
        if (screen.ambilightEnabled && pictureOn) halo.updateBlur(videoTexture)
    }

    /** GL thread: the video texture scaled down to READ_W × READ_H and read back, top row first. */
    private fun readBackPicture(): Bitmap? {
        if (fbo == 0) return null
        if (readFbo == 0) {
            val ids = IntArray(2)
            GLES30.glGenTextures(1, ids, 0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ids[0])
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, READ_W, READ_H, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
            GLES30.glGenFramebuffers(1, ids, 1)
            readFbo = ids[1]
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, readFbo)
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, ids[0], 0)
        }
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, fbo)
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, readFbo)
        GLES30.glBlitFramebuffer(0, 0, VIDEO_W, VIDEO_H, 0, 0, READ_W, READ_H, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, readFbo)
        readBuffer.rewind()
        GLES30.glReadPixels(0, 0, READ_W, READ_H, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, readBuffer)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        val upsideDown = Bitmap.createBitmap(READ_W, READ_H, Bitmap.Config.ARGB_8888)
        readBuffer.rewind(); upsideDown.copyPixelsFromBuffer(readBuffer)
        return Bitmap.createBitmap(upsideDown, 0, 0, READ_W, READ_H, android.graphics.Matrix().apply { preScale(1f, -1f) }, false)
    }

    /** GL thread: the decoder's newest pair of views, the left into the video texture and the right beside it. */
    private fun uploadMvcFrame() {
        val frame = player.mvcFrames.poll() ?: return
        if (fbo == 0) createVideoTarget()
        if (mvcRightTexture == 0) { val ids = IntArray(1); GLES30.glGenTextures(1, ids, 0); mvcRightTexture = ids[0] }
        for ((tex, pixels) in listOf(videoTexture to frame.left, mvcRightTexture to frame.right)) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, frame.width, frame.height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels)
        }
        val aspect = frame.width.toFloat() / frame.height
        if (aspect != videoAspect) handleVideoAspect(aspect)
        player.mvcFrames.release(frame)
    }

    /** Makes HDMI the source: the video stops, and capture starts once the GL texture exists. */
    fun startHdmi() {
        if (hdmiActive) return
        mainHandler.post { player.release() }
        hdmiMayAsk = true
        hdmiActive = true
        Log.i(LOG_TAG, "GLRenderer: HDMI input chosen")
    }

    /** Leaves HDMI: capture and its sound stop and are released. */
    fun stopHdmi() {
        if (!hdmiActive) return
        hdmiActive = false
        hdmiAudio.stop()
        uvc.stop()
        hdmiReleasePending = true
    }

    fun setHdmiAudio(on: Boolean) {
        hdmiAudioOn = on
        if (!on) hdmiAudio.stop() else if (hdmiActive) { hdmiMayAsk = true; mainHandler.post { startHdmiCapture() } }
    }

    /**
     * Main thread: opens the capture device and its sound once the permissions are granted; asks
     * for them otherwise, once per choice of the user (MainActivity calls this again with the answer).
     */
    fun startHdmiCapture() {
        if (!hdmiActive) return
        val granted = { p: String -> context.checkSelfPermission(p) == android.content.pm.PackageManager.PERMISSION_GRANTED }
        if (hdmiMayAsk && (!granted(android.Manifest.permission.CAMERA) || (hdmiAudioOn && !granted(android.Manifest.permission.RECORD_AUDIO)))) {
            hdmiMayAsk = false
            (context as? MainActivity)?.requestHdmiPermissions()
        }
        if (granted(android.Manifest.permission.CAMERA)) {
            val device = UsbConnectionHolder.device; val connection = UsbConnectionHolder.connection
            if (FeatureFlags.ENABLE_HDMI_CAPTURE && device != null && connection != null)
                uvc.start(device, connection, UvcStreamEngine.HdmiMode.fromIndex(Prefs.hdmiResolution))
            else hdmi.start(context)
        }
        if (hdmiAudioOn && granted(android.Manifest.permission.RECORD_AUDIO)) hdmiAudio.start(context)
    }

    /** GL thread, each frame: the capture's newest frame into the video texture. */
    private fun updateHdmi() {
        if (hdmiReleasePending) { hdmiReleasePending = false; hdmi.release() }
        if (!hdmiActive) return
        if (hdmi.oesTextureId == 0) { hdmi.init(); mainHandler.post { startHdmiCapture() } }
        if (FeatureFlags.ENABLE_HDMI_CAPTURE && uvc.isStreaming) {
            val frame = uvc.takeFrame() ?: return
            if (fbo == 0) createVideoTarget()
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, videoTexture)
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, frame, 0)
            return
        }
        hdmi.updateTexImage()
        blitVideoFrame(hdmi.oesTextureId)
    }

    /** GL thread: frees what the renderers made; the capture card and the HDMI camera stop. */
    fun release() {
        captureCard.stop(); hdmi.release()
        ambilight.release(); halo.release(); ambientField.release(); volumetric.release(); rearLight.release(); projector.release()
        vrVideo.release(); environment.release(); gpuTiming.release(); passthroughSlider?.release()
    }

    /** The lights around the screen that this frame draws, by the settings. */
    fun activeLights(stereo: Boolean): List<Any> = buildList {
        if (screen.ambilightEnabled) { add(ambilight); add(halo) }
        if (Prefs.atmosphericEnabled) { add(ambientField); add(volumetric) }
        add(rearLight)
        if (stereo) add(projector)
    }

    private fun drawLights(view: FloatArray, proj: FloatArray, stereo: Boolean) {
        val vp = FloatArray(16); Matrix.multiplyMM(vp, 0, proj, 0, view, 0)
        val screenModel = screen.getScreenMatrix()
        val screenMvp = mvp(proj, view, screenModel)
        val scale = screen.currentScale
        for (light in activeLights(stereo)) when (light) {
            ambilight -> ambilight.render(screenMvp, Prefs.brightness)
            halo -> halo.renderGlow(vp)
            ambientField -> ambientField.render(screenMvp, scale)
            volumetric -> volumetric.render(vp)
            rearLight -> {
                val at = FloatArray(16); Matrix.setIdentityM(at, 0)
                Matrix.translateM(at, 0, screenModel[12], screenModel[13], screenModel[14])
                val m = FloatArray(16); Matrix.multiplyMM(m, 0, vp, 0, at, 0)
                rearLight.renderRearLightVolumes(m, scale)
            }
            projector -> {
                if (!projectorPlanes && XrNativeBridge.isRoomMeshReady()) {
                    val v = XrNativeBridge.getRoomMeshVertices(); val n = XrNativeBridge.getRoomMeshNormals()
                    if (v != null && n != null) { projector.uploadPlanes(v, n, XrNativeBridge.getRoomMeshUVs()); projectorPlanes = true }
                }
                projector.update(screen)
                projector.render(vp, halo.blurredTextureId, XrNativeBridge.getStageToLocalMatrix())
            }
        }
    }

    private fun drawScene(eyeView: FloatArray, proj: FloatArray, eye: EyeType) {
        val view = seated(eyeView)
        val room = environment.name.orEmpty()
        gpuTiming.measure("room", room, EnvironmentDrawCall(environment, view, proj, roomModel))
        gpuTiming.measure("seats", room, SeatRendererDrawCall(seatRenderer, view, proj, roomModel))
        // The controllers' aim rays come from the native library; without it nothing is picked.
        if (xr.status().hasOpenXRLoader) {
            val picked = seatSelection.update(view, proj, roomModel, seatRenderer.seats, menuOpen)
            if (picked >= 0) seatIndex = picked
        }
        val vr = vrModes()
        if (vr != null) vrVideo.draw(view, proj, player.oesTextureId, if (eye == EyeType.RIGHT) 1 else 0, vr[1], vr[0])
        else drawScreen(view, proj, eye)
        drawLights(view, proj, eye != EyeType.HEAD)
        if (vr == null) overlay.drawSubtitles(view, proj, minOf(ScreenGeometryConfig.DEFAULT_SCREEN_HEIGHT_METRES, ScreenGeometryConfig.DEFAULT_SCREEN_WIDTH_METRES / quadAspect) * 0.5f)
        passthroughSlider?.let {
            val p = screen.getScreenPosition()
            it.updateScreenPosition(p[0], p[1], p[2], screen.currentScale)
            it.updateVisibility(0f, 0f, 0f)
            it.render(FloatArray(16).also { vp -> Matrix.multiplyMM(vp, 0, proj, 0, view, 0) })
        }
        overlay.draw(view, proj)
    }

    /** For a 360° or 180° video, its projection (0 sphere, 1 dome) and stereo packing (0, 1 SBS, 2 TB). */
    private fun vrModes(): IntArray? {
        val uri = player.uri
        if (uri !== vrFor) { vrFor = uri; vrModes = uri?.let { vrModesOf(it.lastPathSegment ?: "") } }
        return vrModes
    }

    /** GL thread: draws the decoder's OES texture into [videoTexture] through a framebuffer. */
    fun blitVideoFrame(oesTex: Int) {
        if (oesTex == 0 || blitProgram == 0) return
        if (fbo == 0) createVideoTarget()
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo)
        GLES30.glViewport(0, 0, VIDEO_W, VIDEO_H)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glUseProgram(blitProgram)
        val texMatrix = if (oesTex == player.oesTextureId) player.texMatrix else IDENTITY
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(blitProgram, "uTexMatrix"), 1, false, texMatrix, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTex)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(blitProgram, "uTex"), 0)
        drawQuad(blitProgram, fullscreen)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glViewport(0, 0, viewportW, viewportH)
    }

    private fun createVideoTarget() {
        val ids = IntArray(1)
        GLES30.glGenTextures(1, ids, 0)
        videoTexture = ids[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, videoTexture)
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, VIDEO_W, VIDEO_H, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glGenFramebuffers(1, ids, 0)
        fbo = ids[0]
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo)
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, videoTexture, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    }

    /** The video's width over height: the screen quad takes that shape within 2.5 × 1.40625 m. */
    fun handleVideoAspect(aspect: Float) {
        if (!(aspect > 0f) || aspect.isInfinite()) return
        videoAspect = aspect
        ScreenGeometry.onAspectChanged((aspect * 1000).toInt(), 1000)
        Log.i(LOG_TAG, "GLRenderer: video aspect $aspect")
    }

    /** ExoPlayer has no decoder for the video: libVLC plays [uri] into the same texture. */
    fun handleUnsupportedVideo(uri: Uri, width: Int, height: Int) {
        player.stopForFallback()
        // Before the GL surface exists the hand-off waits for it (see onSurfaceCreated).
        val surface = player.surface ?: run { pendingFallback = Triple(uri, width, height); return }
        if (width > 0 && height > 0) handleVideoAspect(width.toFloat() / height)
        LibVlcPlayer.start(context, uri, surface, width, height)
    }

    /** The picture on the screen quad; a 3D Blu-ray shows its right view to the right eye. */
    private fun drawScreen(view: FloatArray, proj: FloatArray, eye: EyeType) {
        if (screenProgram == 0) return
        if (quadAspect != videoAspect) { quadAspect = videoAspect; quad = screenQuadFor(quadAspect) }
        val mvp = mvp(proj, view, screen.getScreenMatrix())
        GLES30.glUseProgram(screenProgram)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(screenProgram, "uMVP"), 1, false, mvp, 0)
        val hasVideo = pictureOn && videoTexture != 0
        GLES30.glUniform1i(GLES30.glGetUniformLocation(screenProgram, "uHasVideo"), if (hasVideo) 1 else 0)
        GLES30.glUniform1f(GLES30.glGetUniformLocation(screenProgram, "uBrightness"), Prefs.brightness)
        GLES30.glUniform1f(GLES30.glGetUniformLocation(screenProgram, "uVignette"), Prefs.vignette)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, if (eye == EyeType.RIGHT && player.mvcActive && mvcRightTexture != 0) mvcRightTexture else videoTexture)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(screenProgram, "uTex"), 0)
        drawQuad(screenProgram, quad)
    }

    private fun drawQuad(program: Int, quad: FloatBuffer) {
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
        private val IDENTITY = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        private const val WALL_INSET_M = 0.3f
        private const val VIDEO_W = 1920
        private const val VIDEO_H = 1080
        private const val READ_W = 128
        private const val READ_H = 72
        private const val ANALYSE_EVERY = 3
        private val VR_360 = Regex("(?<![0-9])360(?![0-9])")
        private val VR_180 = Regex("(?<![0-9])180(?![0-9])")
        private val VR_SBS = Regex("(?<![A-Z0-9])SBS(?![A-Z0-9])")
        private val VR_TB = Regex("(?<![A-Z0-9])(TB|OU)(?![A-Z0-9])")

        /** "environments/auditorium.glb" → "auditorium". */
        fun roomName(source: String) = source.substringAfterLast('/').removeSuffix(".glb")

        /** The seat layout of each room. */
        fun seatsFor(room: String): List<SeatSelection.Seat> = when (room) {
            "home_cinema_calibration" -> PremiumHomeCinemaSeatsProvider()
            "auditorium" -> AuditoriumSeatsProvider()
            "imax_premium" -> PremiumImaxSeatsProvider()
            "retro_cinema" -> RetroSeatsProvider()
            else -> emptyList()
        }

        /** (projection, stereo packing) of a 360° or 180° file name, else null. */
        fun vrModesOf(name: String): IntArray? {
            val n = name.uppercase()
            val proj = when { VR_360.containsMatchIn(n) -> 0; VR_180.containsMatchIn(n) -> 1; else -> return null }
            val stereo = when { VR_SBS.containsMatchIn(n) -> 1; VR_TB.containsMatchIn(n) -> 2; else -> 0 }
            return intArrayOf(proj, stereo)
        }

        /** The screen quad for a video of [aspect]: as large as fits in 2.5 × 1.40625 m. */
        fun screenQuadFor(aspect: Float): FloatBuffer {
            val maxHalfW = ScreenGeometryConfig.DEFAULT_SCREEN_WIDTH_METRES * 0.5f
            val maxHalfH = ScreenGeometryConfig.DEFAULT_SCREEN_HEIGHT_METRES * 0.5f
            return if (aspect >= maxHalfW / maxHalfH) floatBuffer(screenQuad(maxHalfW, maxHalfW / aspect))
            else floatBuffer(screenQuad(maxHalfH * aspect, maxHalfH))
        }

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
            val v = compile(GLES30.GL_VERTEX_SHADER, vs); val f = compile(GLES30.GL_FRAGMENT_SHADER, fs)
            GLES30.glAttachShader(p, v); GLES30.glAttachShader(p, f)
            GLES30.glLinkProgram(p); GLES30.glDeleteShader(v); GLES30.glDeleteShader(f)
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
