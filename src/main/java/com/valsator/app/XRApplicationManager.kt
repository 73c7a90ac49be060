/*
 * Coordinates the app's XR components from activity lifecycle callbacks: initialise checks the
 * platform gate and builds tracking and cameras, onGlSurfaceCreated creates the session and
 * rebuilds tracking, cameras and rendering against it, and shutdown tears everything down. The
 * platform status, session, tracking, camera and render managers live in nullable fields, and each
 * getter falls back to a default object when its manager is absent. A main-looper runnable
 * refreshes tracking and camera status every 500 ms between onResume and onPause. Components are
 * built in the order tracking, cameras, render, because each takes the earlier ones as constructor
 * arguments.
 */
package com.valsator.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

class XRApplicationManager(private val activity: Activity) {
    companion object {
        private const val LOG_TAG = "ValsaTor"
        private const val TRACKING_UPDATE_INTERVAL_MS = 500L
    }

    private var runtimeStatus: XRPlatform.RuntimeStatus? = null
    private var xrRuntimeStatus: XrRuntimeStatus = XrRuntimeStatus()
    private var trackingStatus: TrackingStatus = TrackingStatus()
    private var sessionManager: XrSessionManager? = null
    private var trackingManager: TrackingManager? = null
    private var xrCameraStatus: XrCameraStatus = XrCameraStatus()
    private var xrCameraSystem: XrCameraSystem? = null
    private var xrRenderManager: XrRenderManager? = null
    /**
     * Bound to the main looper, so the runnable runs on the UI thread.
     */
    private val trackingHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable checks this gate before reposting itself; only startTrackingUpdates sets it and
     * only stopTrackingUpdates clears it.
     */
    private var trackingUpdatesRunning = false
    private val trackingUpdateRunnable = object : Runnable {
        override fun run() {
            // Each tick stamps the update with System.nanoTime and keeps the previous status when
            // no tracking manager or camera system exists.
            trackingStatus = trackingManager?.update(System.nanoTime()) ?: trackingStatus
            xrCameraStatus = xrCameraSystem?.update() ?: xrCameraStatus
            // Reposting only while the flag is set lets the loop end by itself once
            // stopTrackingUpdates clears it, even during a run already in progress.
            if (trackingUpdatesRunning) {
                trackingHandler.postDelayed(this, TRACKING_UPDATE_INTERVAL_MS)
            }
        }
    }

    fun initialise() {
        StartupDiagnostics.entering("XRPlatform.initialise")
        try {
            runtimeStatus = XRPlatform.initialise(activity.applicationContext)
            Log.i(LOG_TAG, "XRApplicationManager: initialise — ${runtimeStatus?.reason}")
            // A null status counts as disabled just as enabled=false does; when XR is enabled the
            // session status is left unchanged until a session is created.
            if (runtimeStatus?.enabled != true) {
                // XR is off: record an idle session state with the reason it was disabled.
                xrRuntimeStatus = XrRuntimeStatus(
                    currentSessionState = XrSessionState.IDLE,
                    diagnosticMessage = runtimeStatus?.reason ?: "XR runtime disabled by platform gate",
                )
                StartupDiagnostics.success("XRPlatform.initialise")
                Log.i(LOG_TAG, "HDMIXR_STARTUP: XR disabled — launching ANDROID_MONO path")
            } else {
                StartupDiagnostics.success("XRPlatform.initialise")
            }
        } catch (e: Throwable) {
            // Failures are reported but not rethrown, so startup continues and tracking is still
            // set up below.
            StartupDiagnostics.exception("XRPlatform.initialise", e)
            StartupDiagnostics.failure("XRPlatform.initialise", e.message ?: "unknown")
        }
        // Runs whether XR is enabled or not; no session exists yet, so tracking and cameras are
        // built with a null session manager and rebuilt in onGlSurfaceCreated.
        initialiseTrackingIfNeeded()
    }

    fun onResume() {
        // Before initialise or after shutdown the field is null, so the platform's last recorded
        // status is used.
        val status = runtimeStatus ?: XRPlatform.currentStatus()
        if (status.enabled) {
            Log.i(LOG_TAG, "XRApplicationManager: onResume — XR runtime foundation ready")
        } else {
            Log.i(LOG_TAG, "XRApplicationManager: onResume — running standard Android GL path")
        }
        xrRuntimeStatus = sessionManager?.pollEvents() ?: xrRuntimeStatus
        startTrackingUpdates()
    }

    fun onPause() {
        xrRuntimeStatus = sessionManager?.pollEvents() ?: xrRuntimeStatus
        stopTrackingUpdates()
        // requestSessionEnd is only called when XrNativeBridge.load returns true.
        if (XrNativeBridge.load()) XrNativeBridge.requestSessionEnd()
        Log.i(LOG_TAG, "XRApplicationManager: onPause")
    }

    /**
     * Creates the XR session (when XR is enabled and no session exists yet),
     * then the render manager.
     */
    fun onGlSurfaceCreated() {
        StartupDiagnostics.entering("GL.XrSessionManager")
        // When a session manager already exists, session setup is skipped and reported as a
        // success, so the existing session is kept when the surface is created again.
        if (runtimeStatus?.enabled == true && sessionManager == null) {
            try {
                sessionManager = XrSessionManager(activity)
                // A null result resets the status to a default XrRuntimeStatus rather than keeping
                // the old one.
                xrRuntimeStatus = sessionManager?.initialise() ?: XrRuntimeStatus()
                StartupDiagnostics.checkTimeout("GL.XrSessionManager")
                if (xrRuntimeStatus.sessionCreated)
                    StartupDiagnostics.success("GL.XrSessionManager")
                else
                    StartupDiagnostics.failure("GL.XrSessionManager", xrRuntimeStatus.diagnosticMessage)
                // Rebuild tracking and cameras against the new session.
                restartTracking()
            } catch (e: Throwable) {
                StartupDiagnostics.exception("GL.XrSessionManager", e)
                StartupDiagnostics.failure("GL.XrSessionManager", e.message ?: "unknown")
            }
        } else {
            StartupDiagnostics.success("GL.XrSessionManager")
        }

        StartupDiagnostics.entering("GL.XrRenderManager")
        try {
            // restartTracking nulled the render manager, so this builds a new one wired to the new
            // session and camera system; otherwise the existing one is kept.
            initialiseRenderManagerIfNeeded()
            StartupDiagnostics.success("GL.XrRenderManager")
        } catch (e: Throwable) {
            StartupDiagnostics.exception("GL.XrRenderManager", e)
            StartupDiagnostics.failure("GL.XrRenderManager", e.message ?: "unknown")
        }
    }

    fun shutdown() {
        // Updates stop first so the runnable never touches a manager that is being shut down. Then
        // render, cameras and tracking, in dependency order; the session after the components
        // that were built with it.
        stopTrackingUpdates()
        xrRenderManager?.shutdown()
        xrCameraSystem?.shutdown()
        trackingManager?.shutdown()
        // The session's final status is kept so xrStatus still returns it after shutdown.
        xrRuntimeStatus = sessionManager?.shutdown() ?: xrRuntimeStatus
        XRPlatform.shutdown()
        // Each IfNeeded method builds only when its field is null, so clearing every reference
        // lets a later initialise and onGlSurfaceCreated rebuild all components.
        runtimeStatus = null
        sessionManager = null
        trackingManager = null
        xrCameraSystem = null
        xrRenderManager = null
        trackingStatus = TrackingStatus()
        xrCameraStatus = XrCameraStatus()
        Log.i(LOG_TAG, "XRApplicationManager: shutdown")
    }

    /**
     * Falls back to XRPlatform's cached status, which still holds the last initialise result after
     * shutdown.
     */
    fun status(): XRPlatform.RuntimeStatus = runtimeStatus ?: XRPlatform.currentStatus()

    /** Returns the current XR session status. */
    fun xrStatus(): XrRuntimeStatus = xrRuntimeStatus

    /** Returns the current tracking status. */
    fun trackingStatus(): TrackingStatus = trackingStatus

    /** Returns the current XR camera system status. */
    fun xrCameraStatus(): XrCameraStatus = xrCameraStatus

    /** Returns the current head pose snapshot. */
    fun headPose(): HeadPose = trackingManager?.getHeadPose() ?: HeadPose()

    /** Returns the current XR view data snapshot. */
    fun xrViewData(): XrViewData = trackingManager?.viewData ?: XrViewData()

    /** Returns the current head camera. */
    fun headCamera(): XrCamera =
        xrCameraSystem?.headCamera
            ?: XrCamera(eyeType = EyeType.HEAD)

    /** Returns the current left eye camera. */
    fun leftEyeCamera(): XrCamera =
        xrCameraSystem?.leftEyeCamera
            ?: XrCamera(eyeType = EyeType.LEFT)

    /** Returns the current right eye camera. */
    fun rightEyeCamera(): XrCamera =
        xrCameraSystem?.rightEyeCamera
            ?: XrCamera(eyeType = EyeType.RIGHT)

    /**
     * Returns the [XrRenderManager], or `null` when none has been created.
     */
    fun xrRenderManager(): XrRenderManager? = xrRenderManager

    private fun initialiseTrackingIfNeeded() {
        // Returning here also skips the camera setup below.
        if (trackingManager != null) return
        StartupDiagnostics.entering("TrackingManager.initialize")
        try {
            trackingManager = TrackingManager(
                runtimeStatus = runtimeStatus ?: XRPlatform.currentStatus(),
                sessionManager = sessionManager,
            )
            // The manager is stored before initialize runs, so if initialize throws, the field
            // stays set and later calls do not retry.
            trackingStatus = trackingManager?.initialize() ?: TrackingStatus()
            StartupDiagnostics.success("TrackingManager.initialize")
        } catch (e: Throwable) {
            StartupDiagnostics.exception("TrackingManager.initialize", e)
            StartupDiagnostics.failure("TrackingManager.initialize", e.message ?: "unknown")
        }
        // Sits outside the try, so cameras are still attempted when tracking construction fails;
        // in that case they receive a null tracking manager.
        initialiseCameraSystemIfNeeded()
    }

    private fun initialiseCameraSystemIfNeeded() {
        if (xrCameraSystem != null) return
        StartupDiagnostics.entering("XrCameraSystem.initialize")
        try {
            xrCameraSystem = XrCameraSystem(trackingManager, sessionManager)
            xrCameraStatus = xrCameraSystem?.initialize() ?: XrCameraStatus()
            StartupDiagnostics.success("XrCameraSystem.initialize")
        } catch (e: Throwable) {
            StartupDiagnostics.exception("XrCameraSystem.initialize", e)
            StartupDiagnostics.failure("XrCameraSystem.initialize", e.message ?: "unknown")
        }
    }

    private fun initialiseRenderManagerIfNeeded() {
        if (xrRenderManager != null) return
        StartupDiagnostics.entering("XrRenderManager.initialise")
        try {
            val manager = XrRenderManager(
                sessionManager = sessionManager,
                cameraSystem = xrCameraSystem,
            )
            // Assigned before initialise runs, so a manager whose swapchain was not created stays
            // in place and later calls return early.
            xrRenderManager = manager
            if (manager.initialise()) {
                StartupDiagnostics.success("XrRenderManager.initialise")
            } else {
                StartupDiagnostics.failure("XrRenderManager.initialise", "swapchain not created")
            }
        } catch (e: Throwable) {
            StartupDiagnostics.exception("XrRenderManager.initialise", e)
            StartupDiagnostics.failure("XrRenderManager.initialise", e.message ?: "unknown")
        }
    }

    /**
     * Tears down in reverse build order (render, cameras, tracking) and nulls each field so the
     * IfNeeded methods rebuild them; the caller rebuilds the render manager afterwards.
     */
    private fun restartTracking() {
        stopTrackingUpdates()
        xrRenderManager?.shutdown()
        xrRenderManager = null
        xrCameraSystem?.shutdown()
        xrCameraSystem = null
        trackingManager?.shutdown()
        trackingManager = null
        initialiseTrackingIfNeeded()
        // Posts the runnable again, so the first tick against the new managers comes at once.
        startTrackingUpdates()
    }

    private fun startTrackingUpdates() {
        // Without this guard a second start would post the runnable twice and double the refresh
        // rate.
        if (trackingUpdatesRunning) return
        trackingUpdatesRunning = true
        // post rather than postDelayed, so the first refresh happens at once and later ones follow
        // every 500 ms.
        trackingHandler.post(trackingUpdateRunnable)
    }

    private fun stopTrackingUpdates() {
        trackingUpdatesRunning = false
        trackingHandler.removeCallbacks(trackingUpdateRunnable)
    }
}
