package com.valsator.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Private to this file, so other files in the package can declare their own TAG.
 */
private const val TAG = "ValsaTor_HDMI"

/**
 * HdmiCameraManager
 *
 * Manages an external camera (HDMI capture dongle) via Camera2 API.
 * Frames are written to a SurfaceTexture backed by an OES external texture,
 * which the OpenGL renderer then samples directly as a GL_TEXTURE_EXTERNAL_OES.
 *
 * Key design decisions:
 *  - Uses SurfaceTexture → Surface chain: Camera2 writes to the Surface,
 *    SurfaceTexture latches frames, renderer calls updateTexImage() each frame.
 *  - Runs a dedicated handler thread so camera callbacks never block the GL thread.
 */
class HdmiCameraManager : SurfaceTexture.OnFrameAvailableListener {

    // ── GL texture that the renderer binds each frame ─────────────────────────
    var oesTextureId = 0                   // set after GLES30 context is ready
        private set

    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null    // Surface wrapping SurfaceTexture for Camera2

    // ── Camera2 state ─────────────────────────────────────────────────────────
    private var cameraDevice: CameraDevice?     = null
    private var captureSession: CameraCaptureSession? = null
    private var cameraThread: HandlerThread?    = null
    private var cameraHandler: Handler?         = null

    // ── Frame-available flag — set from the SurfaceTexture callback ───────────
    private val frameAvailable = AtomicBoolean(false)

    // ── Public state ──────────────────────────────────────────────────────────
    @Volatile var isStreaming = false
        private set
    @Volatile var hasFirstFrame = false    // first frame latched — safe to draw
        private set
    @Volatile var lastError = ""

    // ─── Setup ────────────────────────────────────────────────────────────────

    /**
     * Create the OES external texture and bind a SurfaceTexture to it.
     * MUST be called from the GL thread after the GL context is ready.
     */
    fun init() {
        // Generate an OES (external) texture — Camera2 writes frames into this
        val ids = IntArray(1)
        GLES30.glGenTextures(1, ids, 0)
        oesTextureId = ids[0]

        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR
        )
        // Clamp — no tiling for full-screen capture
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)

        // SurfaceTexture wraps the OES texture — Camera2 writes frames here
        val st = SurfaceTexture(oesTextureId)
        // Camera2 sizes the stream from this buffer size, so 1920x1080 has to be a size the
        // capture device supports.
        st.setDefaultBufferSize(1920, 1080)   // default buffer size
        st.setOnFrameAvailableListener(this)
        surfaceTexture = st

        // Surface is what we pass to Camera2 createCaptureSession()
        surface = Surface(st)

        Log.i(TAG, "HdmiCameraManager: OES texture $oesTextureId ready")
    }

    // ─── Camera lifecycle ─────────────────────────────────────────────────────

    internal var availabilityCallback: CameraManager.AvailabilityCallback? = null
    private var availabilityManager: CameraManager? = null

    /**
     * Open the external (USB / HDMI capture) camera and start streaming.
     * Safe to call multiple times — no-op if already streaming.
     */
    @SuppressLint("MissingPermission")
    fun start(context: Context) {
        // Both checks are needed. cameraDevice is set in onOpened, while isStreaming only becomes
        // true after onConfigured, so this covers the gap between them.
        if (isStreaming) return
        if (cameraDevice != null) return

        val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        // Find the first camera that reports LENS_FACING_EXTERNAL.
        var externalId: String? = null
        // An enumeration failure leaves externalId null, so it falls through to hot-plug watching.
        try {
            for (id in cm.cameraIdList) {
                val chars  = cm.getCameraCharacteristics(id)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                    externalId = id; break
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "HdmiCameraManager: camera enumeration failed — ${e.message}")
        }

        if (externalId == null) {
            // Lists the ids only for the log. "?" is used if the list cannot be read.
            val ids = try { cm.cameraIdList.joinToString() } catch (_: Exception) { "?" }
            Log.i(TAG, "HdmiCameraManager: no external camera found (ids=$ids) — watching for hotplug")
            watchForExternalCamera(context, cm)
            return
        }
        Log.i(TAG, "HdmiCameraManager: external camera id=$externalId — opening")

        // Handler thread for camera callbacks — keeps GL thread free
        val thread = HandlerThread("HdmiCamera").also { it.start() }
        // A new handler thread is made per open; the one of an earlier open that failed or lost its
        // device goes here, any other in stop().
        cameraThread?.quitSafely()
        cameraThread  = thread
        cameraHandler = Handler(thread.looper)

        try {
            cm.openCamera(externalId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // Runs on cameraHandler's thread, not the caller's.
                    cameraDevice = camera
                    createSession(camera)
                }
                override fun onDisconnected(camera: CameraDevice) {
                    Log.i(TAG, "HdmiCameraManager: camera disconnected")
                    // The device is closed and cleared so that a later start() can open it again.
                    camera.close()
                    cameraDevice = null
                    isStreaming  = false
                    hasFirstFrame = false
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    lastError = "Camera error $error"
                    Log.e(TAG, "HdmiCameraManager: onError $error")
                    camera.close()
                    cameraDevice = null
                    isStreaming  = false
                }
            }, cameraHandler)
        } catch (e: Exception) {
            lastError = e.message ?: "openCamera failed"
            Log.e(TAG, "HdmiCameraManager: openCamera failed — ${e.message}")
        }
    }

    // ─── Hotplug detection ────────────────────────────────────────────────────

    /** Listens for new external cameras so we auto-connect when the capture device is plugged in. */
    private fun watchForExternalCamera(context: Context, mgr: CameraManager) {
        // At most one availability callback is registered at a time.
        if (availabilityCallback != null) return   // already watching
        val appCtx = context.applicationContext
        val cb = object : CameraManager.AvailabilityCallback() {
            override fun onCameraAvailable(cameraId: String) {
                val chars = try { mgr.getCameraCharacteristics(cameraId) } catch (_: Exception) { null }
                val facing = chars?.get(CameraCharacteristics.LENS_FACING)
                Log.i(TAG, "HdmiCameraManager: camera available id=$cameraId facing=$facing")
                // The isStreaming check keeps an extra external camera from triggering a second
                // open while one is already streaming.
                if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL && !isStreaming) {
                    Log.i(TAG, "HdmiCameraManager: external camera appeared — starting")
                    // Unregistered and cleared before start(), so that if start() still finds no
                    // external camera it can register a fresh watcher.
                    mgr.unregisterAvailabilityCallback(this)
                    availabilityCallback = null
                    start(appCtx)
                }
            }
            override fun onCameraUnavailable(cameraId: String) {
                Log.i(TAG, "HdmiCameraManager: camera unavailable id=$cameraId")
            }
        }
        availabilityCallback = cb; availabilityManager = mgr
        // Registration immediately reports every currently available camera, so a device already
        // present also goes through onCameraAvailable.
        mgr.registerAvailabilityCallback(cb, Handler(Looper.getMainLooper()))
    }

    private fun createSession(camera: CameraDevice) {
        // If init() has not run, there is no surface. The session is then skipped and the camera
        // stays open with isStreaming false.
        val surf = surface ?: return
        try {
            @Suppress("DEPRECATION")
            camera.createCaptureSession(
                listOf(surf),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        // Build repeating request — continuous preview
                        // The device may have closed while the session was configured.
                        try {
                            val req = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                addTarget(surf)
                            }
                            // No capture callback, so per-frame results are not observed. Frames
                            // arrive only through onFrameAvailable.
                            session.setRepeatingRequest(req.build(), null, cameraHandler)
                        } catch (e: Exception) {
                            lastError = e.message ?: "setRepeatingRequest failed"
                            Log.e(TAG, "HdmiCameraManager: repeating request failed — ${e.message}")
                            return
                        }
                        // Streaming is reported only after the repeating request has been
                        // submitted.
                        isStreaming = true
                        Log.i(TAG, "HdmiCameraManager: streaming started")
                    }
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        lastError = "Capture session configuration failed"
                        Log.e(TAG, "HdmiCameraManager: session configure failed")
                        // Closed and cleared, so that a later start() can open it again.
                        camera.close()
                        cameraDevice = null
                    }
                },
                cameraHandler
            )
        } catch (e: Exception) {
            lastError = e.message ?: "createCaptureSession failed"
            Log.e(TAG, "HdmiCameraManager: createCaptureSession failed — ${e.message}")
        }
    }

    fun stop() {
        // Flags are cleared first, so renderers stop drawing before the camera objects go away.
        isStreaming   = false
        hasFirstFrame = false
        // Session first, then device. Close errors are ignored so that cleanup always completes.
        try { captureSession?.close() } catch (_: Exception) {}
        captureSession = null
        try { cameraDevice?.close() } catch (_: Exception) {}
        cameraDevice = null
        // No hot-plug watching either once HDMI is off.
        availabilityCallback?.let { availabilityManager?.unregisterAvailabilityCallback(it) }
        availabilityCallback = null
        // quitSafely lets already-queued camera callbacks finish before the thread ends.
        cameraThread?.quitSafely()
        cameraThread  = null
        cameraHandler = null
        Log.i(TAG, "HdmiCameraManager: stopped")
    }

    // ─── SurfaceTexture callback ──────────────────────────────────────────────

    override fun onFrameAvailable(st: SurfaceTexture) {
        // Called on an arbitrary thread when a new frame is latched.
        // Just set the flag; the GL thread calls updateTexImage() each frame.
        frameAvailable.set(true)
        // Never reset here. Only stop() and onDisconnected clear it.
        hasFirstFrame = true
    }

    // ─── Per-frame GL upload ──────────────────────────────────────────────────

    /**
     * Call this from the GL thread at the start of every frame.
     * If a new frame is available, it is uploaded to the OES texture.
     * Returns true if a new frame was available.
     */
    fun updateTexImage(): Boolean {
        // getAndSet consumes the flag atomically. Several frames arriving between calls collapse
        // into one update, which latches the newest buffer.
        if (!frameAvailable.getAndSet(false)) return false
        try {
            // Must run on the GL thread whose context owns oesTextureId.
            surfaceTexture?.updateTexImage()
        } catch (e: Exception) {
            Log.e(TAG, "HdmiCameraManager: updateTexImage failed — ${e.message}")
        }
        // Returns true even if the update threw, because the flag was already consumed.
        return true
    }

    // ─── Cleanup ──────────────────────────────────────────────────────────────

    /** Must be called from the GL thread when the surface is destroyed. */
    fun release() {
        // The camera is stopped first, so it is no longer writing into the surface being released.
        stop()
        surface?.release();       surface = null
        surfaceTexture?.release(); surfaceTexture = null
        if (oesTextureId != 0) {
            // Deleting the texture needs the GL context that created it to be current.
            GLES30.glDeleteTextures(1, intArrayOf(oesTextureId), 0)
            oesTextureId = 0
        }
    }
}
