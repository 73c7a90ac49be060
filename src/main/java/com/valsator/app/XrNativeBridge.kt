package com.valsator.app

import android.app.Activity
import android.util.Log

/**
 * Thin JNI wrapper around the native OpenXR bridge (libhdmixr_xr.so).
 * All external functions are declared here; the implementations
 * live in the native library.
 */
object XrNativeBridge {

    /**
     * Each external function binds to a JNI symbol built from this package, object and function
     * name. Renaming or moving a declaration, or changing its parameter or return types, needs a
     * matching change in the native library.
     */
    private const val LOG_TAG = "ValsaTor"

    /**
     * Set only after System.loadLibrary returns, so a failed load leaves this false and the next
     * load() call tries again.
     */
    private var loaded = false

    /**
     * Load the native bridge library. Returns true on success,
     * false if loading the library throws.
     */
    fun load(): Boolean {
        // Once a load has succeeded, repeat calls return without touching the library again.
        if (loaded) return true
        // Throwable rather than Exception, because a missing or unloadable library surfaces as
        // UnsatisfiedLinkError, which is an Error and would escape a catch of Exception.
        return try {
            // The platform maps "hdmixr_xr" to libhdmixr_xr.so. Every external function below
            // needs this to have succeeded first, or the call throws UnsatisfiedLinkError.
            System.loadLibrary("hdmixr_xr")
            loaded = true
            true
        } catch (e: Throwable) {
            // Only the message is logged, not the stack trace. If the throwable has no message,
            // the template prints "null".
            Log.e(LOG_TAG, "XrNativeBridge: failed to load native XR bridge: ${e.message}")
            // No retry or backoff here. A caller that gets false must not call any external
            // function in this object.
            false
        }
    }

    /** Status snapshot returned by the native probe. */
    data class NativeStatus(
        val runtimeAvailable: Boolean,
        val sessionCreated: Boolean,
        val runtimeName: String,
        val runtimeVersion: String,
        val systemId: Long,
        val systemName: String,
        val enabledExtensions: String,
        val sessionState: Int,
        val diagnosticMessage: String
    )

    /** Probe the OpenXR runtime from the Activity context. */
    external fun initialise(activity: Activity): NativeStatus

    /** Shutdown the native OpenXR instance and session. */
    external fun shutdown(): NativeStatus

    /** Poll for state transitions (focus change, etc.). */
    external fun pollEvents(): NativeStatus

    // ── Compositor loop ───────────────────────────────────────────

    /** Data class holding the result of xrWaitFrame + xrBeginFrame. */
    data class NativeFrameState(
        val predictedDisplayTimeNanos: Long,
        val shouldRender: Boolean,
        val frameBegun: Boolean
    )

    /**
     * Begin a new XR frame: calls xrWaitFrame then xrBeginFrame.
     * Must be called once per frame before rendering.
     */
    external fun beginXrFrame(): NativeFrameState

    /**
     * End the XR frame: calls xrEndFrame for the given predicted display time.
     */
    external fun endXrFrame(predictedDisplayTimeNanos: Long)

    /**
     * Create the per-eye XrSwapchain objects.
     * Returns true on success.
     */
    external fun createSwapchain(): Boolean

    /**
     * Destroy all per-eye XrSwapchain objects.
     */
    external fun destroySwapchain()

    /** NativeSwapchainImage data class for game-thread hand-off. */
    data class NativeSwapchainImage(
        val framebufferId: Int,
        val width: Int,
        val height: Int,
        val acquired: Boolean
    )

    /**
     * Acquire the next image from the specified eye's swapchain.
     * @param eyeIndex 0 = left, 1 = right
     * @return NativeSwapchainImage with framebufferId, or acquired=false on failure
     */
    external fun acquireSwapchainImage(eyeIndex: Int): NativeSwapchainImage

    /**
     * Release the currently-held image for the specified eye's swapchain.
     * Must be called between rendering and xrEndFrame.
     */
    external fun releaseSwapchainImage(eyeIndex: Int)

    /**
     * Trigger a haptic vibration pulse on the specified controller.
     *
     * @param hand Controller index
     * @param durationMs Duration in milliseconds
     * @param amplitude Amplitude 0.0 to 1.0
     */
    external fun triggerHaptic(hand: Int, durationMs: Int, amplitude: Float)

    /**
     * Locate the left and right eye views for the given display time.
     * Poses are retrieved via getLeftEyePose()/getRightEyePose().
     */
    external fun locateEyeViews(predictedDisplayTimeNanos: Long)

    /**
     * Retrieve the left eye pose (from last locateEyeViews call).
     * Returns NativeHeadPose with poseValid flag set.
     */
    external fun getLeftEyePose(): NativeHeadPose

    /**
     * Retrieve the right eye pose (from last locateEyeViews call).
     * Returns NativeHeadPose with poseValid flag set.
     */
    external fun getRightEyePose(): NativeHeadPose

    /**
     * Get the left eye field of view.
     */
    external fun getLeftEyeFov(): FloatArray

    /**
     * Get the right eye field of view.
     */
    external fun getRightEyeFov(): FloatArray

    /** Data class holding a head or eye pose from the runtime. */
    data class NativeHeadPose(
        val positionX: Float,
        val positionY: Float,
        val positionZ: Float,
        val rotationX: Float,
        val rotationY: Float,
        val rotationZ: Float,
        val rotationW: Float,
        val timestamp: Long,
        val poseValid: Boolean
    )

    /** Data class holding per-eye projection matrices. */
    data class NativeViewProjection(
        val leftProjectionMatrix: FloatArray,
        val rightProjectionMatrix: FloatArray,
        val leftFieldOfView: Float,
        val rightFieldOfView: Float,
        val projectionValid: Boolean
    )

    // ── Menu / lifecycle helpers ──────────────────────────────────

    /** Returns true if the current OpenXR session is in the FOCUSED state. */
    external fun isSessionFocused(): Boolean

    /** Returns true while the menu button is held down. */
    external fun isMenuButtonDown(): Boolean

    /** Requests a graceful session end. */
    external fun requestSessionEnd()

    // ── Video Swapchain Bridge ────────────────────────────────────

    /**
     * Create the main playback screen swapchain.
     * @param width Screen width in pixels
     * @param height Screen height in pixels
     * @return true on success
     */
    external fun createVideoSwapchain(width: Int, height: Int): Boolean

    /**
     * Acquire the next image from the video-screen swapchain.
     */
    external fun acquireVideoImage(): Int

    /**
     * Release the currently-held image for the video-screen swapchain.
     */
    external fun releaseVideoImage()

    // ── Environment Scenes & Room-Scale ───────────────────────────

    /**
     * Returns the current 4x4 transformation matrix from STAGE space to LOCAL space.
     */
    external fun getStageToLocalMatrix(): FloatArray

    /**
     * Triggers the native room scan request.
     * @return true on success.
     */
    external fun requestRoomScan(): Boolean

    // ── Native Room Mesh Ingestion ───────────────────────────────────────────
    external fun isRoomMeshReady(): Boolean
    /**
     * These three mesh getters are declared nullable, so each result needs a null check before
     * use, even after isRoomMeshReady() returns true.
     */
    external fun getRoomMeshVertices(): FloatArray?
    external fun getRoomMeshUVs(): FloatArray?
    external fun getRoomMeshNormals(): FloatArray?
    external fun tickRoomMeshLocation(predictedDisplayTimeNanos: Long)
    /**
     * Only a Boolean comes back here. Entity results are not returned through this call.
     */
    external fun queryRoomEntities(): Boolean

    // ── Furniture Tracking ───────────────────────────────────────────────────
    external fun setFurnitureEnabled(enabled: Boolean)

    // ── Diagnostic Layer Controls ────────────────────────────────────────────
    external fun setQuadLayer(visible: Boolean, px: Float, py: Float, pz: Float,
                              qx: Float, qy: Float, qz: Float, qw: Float,
                              w: Float, h: Float)
    external fun setPassthroughBrightness(brightness: Float)
    external fun setResolutionScale(scale: Float)

    // ── Developer Diagnostic Probes ───────────────────────────────
    external fun isRightHandAimValid(): Boolean
    external fun isRightHandGripValid(): Boolean
    external fun isLeftHandAimValid(): Boolean
    external fun isLeftHandGripValid(): Boolean
    /**
     * The four pose getters are nullable, unlike the Boolean validity probes above them. Check the
     * array for null even when the matching is...Valid() call returned true.
     */
    external fun getRightHandAimPose(): FloatArray?
    external fun getRightHandGripPose(): FloatArray?
    external fun getLeftHandAimPose(): FloatArray?
    external fun getLeftHandGripPose(): FloatArray?
    external fun requestDevFoveation(level: Int): Boolean
    external fun probeRenderModels(): Int
    /**
     * Returns the controller model as raw bytes, with left choosing between the two controllers.
     * The result is nullable, so callers must handle null.
     */
    external fun getControllerModelGlb(left: Boolean): ByteArray?

    // ── Left/Right Trigger and Thumbstick Input ─────────────
    // Per-hand trigger, squeeze and thumbstick X/Y values.
    external fun getRightTriggerValue(): Float
    external fun getLeftTriggerValue(): Float
    external fun getRightThumbX(): Float
    external fun getRightThumbY(): Float
    external fun getLeftThumbX(): Float
    external fun getLeftThumbY(): Float
    external fun getRightSqueezeValue(): Float
    external fun getLeftSqueezeValue(): Float
    // Display refresh rate queries
    external fun nativeGetCurrentRefreshRate(): Float
    /**
     * Declared non-null but may still be empty, so do not index into it without a size check.
     */
    external fun nativeGetSupportedRefreshRates(): FloatArray
    /**
     * The Boolean reports whether the request was accepted. nativeGetSupportedRefreshRates() lists
     * the rates to choose from, and nativeGetCurrentRefreshRate() shows the rate actually in
     * effect.
     */
    external fun nativeRequestRefreshRate(hz: Float): Boolean

    // ── Head Tracking ─────────────────────────────────────────────

    /** Initialise the OpenXR tracking system for the current session. */
    external fun initializeTracking(): Boolean

    /** Shutdown the OpenXR tracking system. */
    external fun shutdownTracking()

    /** Locate the device head pose for the given frame timestamp. */
    external fun locateHeadPose(frameTimeNanos: Long): NativeHeadPose

    /** Locate per-eye view projection matrices for the given frame timestamp. */
    external fun locateViewProjections(frameTimeNanos: Long, nearPlane: Float, farPlane: Float): NativeViewProjection

    // ── Stereo Quad Layer Swapchain ───────────────────────────────

    /**
     * Enable or disable separate stereo quad layer compositing.
     * @param active true for stereo mode, false otherwise.
     */
    external fun setStereoQuad(active: Boolean)

    /**
     * Create the right-eye stereo video swapchain with the given dimensions.
     */
    external fun createVideoSwapchainR(width: Int, height: Int): Boolean

    /**
     * Acquire the next image from the right-eye stereo swapchain.
     */
    external fun acquireVideoImageR(): Int

    /**
     * Release the right-eye video swapchain image.
     */
    external fun releaseVideoImageR()

    /**
     * Switch the video screen between curved and flat presentation.
     * @param curved true for a curved screen
     */
    external fun setCurvedScreen(curved: Boolean)

    /**
     * Returns true if the runtime supports a curved compositor screen.
     */
    external fun isCurvedScreenSupported(): Boolean

}
