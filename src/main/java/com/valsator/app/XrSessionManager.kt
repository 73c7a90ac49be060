/*
 * Tracks the OpenXR runtime and session for an activity by calling into XrNativeBridge and turning
 * each native status into an immutable XrRuntimeStatus, held in one volatile field. initialise
 * loads the bridge and then creates the instance, system and session, reporting each stage to
 * StartupDiagnostics. pollEvents and shutdown replace the cached status with whatever the native
 * side returns. If the bridge cannot load, initialise stores a FAILED status, while pollEvents and
 * shutdown return the last status unchanged. currentStatus only reads the cached status.
 */
package com.valsator.app

import android.app.Activity
import android.util.Log

class XrSessionManager(
    private val activity: Activity,
) {
    companion object {
        private const val LOG_TAG = "ValsaTor"
    }

    /**
     * Always replaced whole and never changed in place, so a reader on another thread sees one
     * complete snapshot.
     */
    @Volatile private var status = XrRuntimeStatus()

    fun initialise(): XrRuntimeStatus {
        StartupDiagnostics.entering("XrSessionManager.initialise")
        StartupDiagnostics.entering("xrNativeBridge.load")
        if (!XrNativeBridge.load()) {
            // Every other field keeps its default, so runtimeAvailable and sessionCreated are
            // false and XrRenderManager.initialise stays in mono mode.
            status = XrRuntimeStatus(
                currentSessionState = XrSessionState.FAILED,
                diagnosticMessage = "OpenXR native bridge unavailable",
            )
            Log.e(LOG_TAG, "XrSessionManager: ${status.diagnosticMessage}")
            StartupDiagnostics.failure("xrNativeBridge.load", "native library load failed")
            StartupDiagnostics.failure("XrSessionManager.initialise", "native bridge unavailable")
            return status
        }
        StartupDiagnostics.success("xrNativeBridge.load")

        StartupDiagnostics.entering("xrCreateInstance+xrGetSystem+xrCreateSession")
        val nativeStatus = XrNativeBridge.initialise(activity)
        status = nativeStatus.toRuntimeStatus()
        // Called after the native call returns and before its outcome is recorded.
        StartupDiagnostics.checkTimeout("xrCreateInstance+xrGetSystem+xrCreateSession")
        // Success depends on sessionCreated alone, so a runtime that is found but has no session
        // is still reported as a failure, with the native message.
        if (status.sessionCreated) {
            StartupDiagnostics.success("xrCreateInstance+xrGetSystem+xrCreateSession")
            StartupDiagnostics.success("XrSessionManager.initialise")
        } else {
            StartupDiagnostics.failure("xrCreateInstance+xrGetSystem+xrCreateSession", status.diagnosticMessage)
            StartupDiagnostics.failure("XrSessionManager.initialise", status.diagnosticMessage)
        }
        logStatus("initialise")
        return status
    }

    fun pollEvents(): XrRuntimeStatus {
        // Without the bridge, the cached status is returned untouched.
        if (!XrNativeBridge.load()) return status
        StartupDiagnostics.entering("xrPollEvents")
        status = XrNativeBridge.pollEvents().toRuntimeStatus()
        StartupDiagnostics.success("xrPollEvents")
        if (status.currentSessionState == XrSessionState.RUNNING) {
            Log.i(LOG_TAG, "XR Session Running")
        }
        return status
    }

    fun shutdown(): XrRuntimeStatus {
        if (!XrNativeBridge.load()) return status
        StartupDiagnostics.entering("XrSessionManager.shutdown")
        // sessionCreated and the other fields now reflect the native state after teardown.
        status = XrNativeBridge.shutdown().toRuntimeStatus()
        StartupDiagnostics.success("XrSessionManager.shutdown")
        logStatus("shutdown")
        return status
    }

    fun currentStatus(): XrRuntimeStatus = status

    private fun XrNativeBridge.NativeStatus.toRuntimeStatus(): XrRuntimeStatus {
        // Extensions arrive as one pipe-joined string. For example, "a||b" becomes [a, b], and an
        // empty string becomes an empty list.
        return XrRuntimeStatus(
            runtimeAvailable = runtimeAvailable,
            sessionCreated = sessionCreated,
            runtimeName = runtimeName,
            runtimeVersion = runtimeVersion,
            currentSessionState = toSessionState(sessionState),
            systemId = systemId,
            systemName = systemName,
            enabledExtensions = enabledExtensions.split('|').filter { it.isNotBlank() },
            diagnosticMessage = diagnosticMessage,
        )
    }

    /**
     * Codes 1 to 6 map in order from IDLE to FAILED, so 3 gives RUNNING. Zero, negative codes and
     * codes above 6 give UNKNOWN.
     */
    private fun toSessionState(value: Int): XrSessionState {
        return when (value) {
            1 -> XrSessionState.IDLE
            2 -> XrSessionState.READY
            3 -> XrSessionState.RUNNING
            4 -> XrSessionState.STOPPING
            5 -> XrSessionState.EXITING
            6 -> XrSessionState.FAILED
            else -> XrSessionState.UNKNOWN
        }
    }

    /**
     * Logs the cached field, so call it only after status has been assigned.
     */
    private fun logStatus(source: String) {
        Log.i(LOG_TAG, "XrSessionManager[$source]: ${status.diagnosticMessage}")
        Log.i(LOG_TAG, "XR Runtime Found: ${status.runtimeAvailable} (${status.runtimeName})")
        Log.i(LOG_TAG, "XR Runtime Version: ${status.runtimeVersion}")
        Log.i(LOG_TAG, "XR System Acquired: ${status.systemId} (${status.systemName})")
        Log.i(LOG_TAG, "XR Session Created: ${status.sessionCreated}")
    }
}
