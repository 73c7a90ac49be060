package com.valsator.app

import android.util.Log

/**
 * Logs each startup step as it is entered and how it ended, with the time it took.
 */
object StartupDiagnostics {
    private const val LOG_TAG = "ValsaTor"
    private const val STEP_TIMEOUT_MS = 5_000L

    private val started = java.util.concurrent.ConcurrentHashMap<String, Long>()

    private fun elapsedMs(step: String): Long =
        started[step]?.let { (System.nanoTime() - it) / 1_000_000 } ?: 0L

    fun entering(step: String) {
        started[step] = System.nanoTime()
        Log.i(LOG_TAG, "HDMIXR_STARTUP: -> $step")
    }

    fun success(step: String) {
        Log.i(LOG_TAG, "HDMIXR_STARTUP: OK $step (${elapsedMs(step)} ms)")
    }

    fun failure(step: String, message: String) {
        Log.e(LOG_TAG, "HDMIXR_STARTUP: FAILED $step (${elapsedMs(step)} ms): $message")
    }

    fun exception(step: String, e: Throwable) {
        Log.e(LOG_TAG, "HDMIXR_STARTUP: EXCEPTION in $step", e)
    }

    /** Warns when the step has been running longer than [STEP_TIMEOUT_MS]. */
    fun checkTimeout(step: String) {
        val ms = elapsedMs(step)
        if (ms > STEP_TIMEOUT_MS) Log.w(LOG_TAG, "HDMIXR_STARTUP: SLOW $step took $ms ms")
    }
}
