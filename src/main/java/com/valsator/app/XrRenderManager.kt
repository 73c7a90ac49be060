package com.valsator.app

import android.opengl.GLES30
import android.util.Log

// ── Render Manager ────────────────────────────────────────────────────────────

/**
 * Owns the stereo frame loop.
 *
 * The native bridge acquires and releases swapchain images; this Kotlin class
 * obtains framebuffer IDs from the image struct and issues GLES commands into
 * them.  It never holds a raw swapchain handle.
 *
 * renderMode is XR_STEREO only while a swapchain exists; otherwise it stays
 * ANDROID_MONO.
 */
class XrRenderManager(
    private val sessionManager: XrSessionManager?,
    private val cameraSystem:   XrCameraSystem?,
) {
    companion object { private const val LOG_TAG = "ValsaTor" }

    /**
     * Only initialise() and shutdown() write this. It is volatile so reads from other threads see
     * the latest mode.
     */
    @Volatile var renderMode: RenderMode = RenderMode.ANDROID_MONO
        private set

    @Volatile private var swapchainReady: Boolean = false
    /**
     * Counts only frames whose begin succeeded, including frames that had nothing to render.
     */
    @Volatile private var frameIndex: Long        = 0L

    // ── Initialise ─────────────────────────────────────────────────────────

    /**
     * Attempts to create the swapchain.  If OpenXR is unavailable this class
     * stays in ANDROID_MONO mode and the caller may ignore renderStereoFrame().
     */
    fun initialise(): Boolean {
        // With no session manager this returns false without touching renderMode.
        val status = sessionManager?.currentStatus() ?: return false
        if (!status.runtimeAvailable || !status.sessionCreated) {
            renderMode = RenderMode.ANDROID_MONO
            Log.i(LOG_TAG, "XrRenderManager: OpenXR unavailable — ANDROID_MONO mode")
            return false
        }
        if (!XrNativeBridge.load()) {
            renderMode = RenderMode.ANDROID_MONO
            Log.e(LOG_TAG, "XrRenderManager: native bridge unavailable — ANDROID_MONO mode")
            return false
        }
        // Cool mode uses a lower resolution scale.
        XrNativeBridge.setResolutionScale(if (Prefs.coolMode) 1.0f else 1.3f)
        // The scale is set first so the swapchain is created with it.
        swapchainReady = XrNativeBridge.createSwapchain()
        // XR_STEREO only when swapchain creation succeeded; any failure leaves the manager in
        // mono.
        renderMode     = if (swapchainReady) RenderMode.XR_STEREO else RenderMode.ANDROID_MONO
        Log.i(LOG_TAG, "XrRenderManager: mode=$renderMode swapchain=$swapchainReady")
        return swapchainReady
    }

    // ── Frame loop ─────────────────────────────────────────────────────────

    /**
     * Executes one stereo frame:
     *   1. beginXrFrame()          — begin OpenXR frame
     *   2. locateEyeViews()        — update eye poses
     *   3. tickRoomMeshLocation()  — update room mesh location
     *   4. update cameras          — rebuild view/projection from eye poses
     *   5. for each eye:
     *        a. acquireSwapchainImage()   — get framebufferId
     *        b. bind framebuffer, clear
     *        c. drawScene(viewMatrix, projMatrix, eyeType)  — caller draws
     *        d. releaseSwapchainImage()
     *   6. endXrFrame()            — submit the frame
     *
     * [drawScene] is called once per eye; the caller must render all geometry
     * into the currently bound framebuffer.
     */
    fun renderStereoFrame(
        drawScene: (viewMatrix: FloatArray, projMatrix: FloatArray, eye: EyeType) -> Unit,
    ) {
        // Both guards keep per-frame native calls from running when no swapchain exists.
        if (renderMode != RenderMode.XR_STEREO || !swapchainReady) return
        if (!XrNativeBridge.load()) return

        val frameStartNs = System.nanoTime()
        val frameState   = XrNativeBridge.beginXrFrame()

        // No frame was begun, so no endXrFrame is owed on this path.
        if (!frameState.frameBegun) {
            Log.w(LOG_TAG, "XrRenderManager: beginXrFrame failed — skipping frame")
            return
        }

        frameIndex++

        // Update eye poses.
        XrNativeBridge.locateEyeViews(frameState.predictedDisplayTimeNanos)
        // Uses the same predicted display time as the eye views, so mesh and eyes match the
        // displayed frame.
        XrNativeBridge.tickRoomMeshLocation(frameState.predictedDisplayTimeNanos)

        if (!frameState.shouldRender) {
            // Nothing to draw, but the begun frame must still be ended.
            XrNativeBridge.endXrFrame(frameState.predictedDisplayTimeNanos)
            return
        }

        // Update cameras from new eye poses.
        cameraSystem?.update()

        val composStartNs = System.nanoTime()

        // Index 0 is the left eye and 1 is the right; each index selects its own swapchain image.
        renderEye(EyeType.LEFT, 0, drawScene)
        renderEye(EyeType.RIGHT, 1, drawScene)

        val composTimeNs = System.nanoTime() - composStartNs
        val frameTimeNs  = System.nanoTime() - frameStartNs

        // Feed telemetry into the performance monitor after both eyes are drawn.
        XrPerformanceMonitor.recordFrame(frameTimeNs, frameState.shouldRender)
        // Ended last, after both eye images have been released.
        XrNativeBridge.endXrFrame(frameState.predictedDisplayTimeNanos)
    }

    private fun renderEye(
        eyeType: EyeType,
        eyeIndex: Int,
        drawScene: (FloatArray, FloatArray, EyeType) -> Unit,
    ) {
        // On failure nothing is bound or released, and this eye is simply not drawn this frame.
        val image = XrNativeBridge.acquireSwapchainImage(eyeIndex)
        if (!image.acquired) {
            Log.w(LOG_TAG, "XrRenderManager: acquireSwapchainImage[$eyeIndex] failed")
            return
        }

        val camera: XrCamera? = when (eyeType) {
            EyeType.LEFT -> cameraSystem?.leftEyeCamera
            else         -> cameraSystem?.rightEyeCamera
        }

        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, image.framebufferId)
        // The viewport follows each acquired image's own size rather than the window size.
        GLES30.glViewport(0, 0, image.width, image.height)
        // Cleared even when there is no camera, so the eye shows an empty image instead of stale
        // content.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        // Blend state stays enabled after this method returns.
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        if (camera != null) {
            drawScene(camera.viewMatrix, camera.projectionMatrix, eyeType)
        }

        // Unbound before release so no later GL command targets an image already handed back.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        XrNativeBridge.releaseSwapchainImage(eyeIndex)
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    fun shutdown() {
        // Only a swapchain that was created is destroyed. State is reset either way, so repeated
        // calls are harmless.
        if (swapchainReady && XrNativeBridge.load()) {
            XrNativeBridge.destroySwapchain()
        }
        swapchainReady = false
        renderMode     = RenderMode.ANDROID_MONO
        Log.i(LOG_TAG, "XrRenderManager: shutdown")
    }
}
