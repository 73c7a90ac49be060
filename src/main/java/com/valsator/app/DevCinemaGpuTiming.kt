/*
 * Cinema draws are wrapped for GPU timing diagnostics based on asynchronous timer queries, though
 * measure currently just runs the draw. ensureContext binds eight query ids to the current EGL
 * context and turns timing on only when the disjoint timer extension and an elapsed counter of at
 * least 30 bits exist. poll reads finished queries and logs GPU and CPU submit times. release
 * deletes the ids while their context is current.
 */
package com.valsator.app

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.GLES30
import android.util.Log

/** Dev-only GPU elapsed-time diagnostics for cinema draws, based on asynchronous timer queries.
 *  Capture stays off while CAPTURE_ENABLED is false. */
class DevCinemaGpuTiming {
    /**
     * One query in flight: pending marks an issued query whose result is unread, and valid turns
     * false once a disjoint event makes its result meaningless.
     */
    private class Slot {
        var id: Int = 0
        var pending = false
        var valid = true
        var cpuStart = 0L
        var cpuNs = 0L
        var stage = ""
        var room = ""
    }

    private val slots = Array(8) { Slot() }
    private val sampled = HashMap<String, Long>()
    private var context: EGLContext? = null
    private var supported = false
    private var active: Slot? = null
    private var lastPoll = 0L
    private val scratch = IntArray(1)

    fun measure(stage: String, room: String, draw: () -> Unit) {
        // Capture is disabled, so the draw runs without timer queries.
        draw()
    }

    private fun ensureContext() {
        val current = EGL14.eglGetCurrentContext()
        if (current == context) return
        // Old query ids and samples are unusable in a new context, so all per-context state is
        // reset before probing again.
        context = current; supported = false; sampled.clear(); active = null
        slots.forEach { it.pending = false; it.id = 0 }
        if (current == EGL14.EGL_NO_CONTEXT) return
        val extensions = GLES30.glGetString(GLES30.GL_EXTENSIONS).orEmpty()
        if ("GL_EXT_disjoint_timer_query" !in extensions.split(' ')) {
            Log.i(TAG, "GPU timer extension unavailable; diagnostics disabled")
            return
        }
        GLES30.glGetQueryiv(TIME_ELAPSED, COUNTER_BITS, scratch, 0)
        if (scratch[0] < 30) { Log.i(TAG, "GPU elapsed counter unavailable"); return }
        val ids = IntArray(slots.size); GLES30.glGenQueries(ids.size, ids, 0)
        slots.forEachIndexed { index, slot -> slot.id = ids[index] }
        // Reading the disjoint flag here clears any event raised before timing starts.
        GLES30.glGetIntegerv(GPU_DISJOINT, scratch, 0)
        supported = true
        Log.i(TAG, "Asynchronous GPU elapsed timing enabled; counter bits >=30; Dev only")
    }

    private fun poll() {
        // A disjoint event invalidates every query still in flight.
        GLES30.glGetIntegerv(GPU_DISJOINT, scratch, 0)
        if (scratch[0] != 0) slots.filter { it.pending }.forEach { it.valid = false }
        for (slot in slots) {
            if (!slot.pending) continue
            GLES30.glGetQueryObjectuiv(slot.id, GLES30.GL_QUERY_RESULT_AVAILABLE, scratch, 0)
            if (scratch[0] == 0) continue
            if (slot.valid) {
                GLES30.glGetQueryObjectuiv(slot.id, GLES30.GL_QUERY_RESULT, scratch, 0)
                // The result arrives through a signed Int, so it is masked back to its unsigned
                // 32-bit value; zero results and results of a second or more are not logged.
                val ns = scratch[0].toLong() and 0xFFFF_FFFFL
                if (ns in 1L..999_999_999L)
                    Log.i(TAG, "room=${slot.room} stage=${slot.stage} gpuMs=${ns / 1_000_000.0} cpuSubmitMs=${slot.cpuNs / 1_000_000.0}")
            }
            slot.pending = false
        }
    }

    fun release() {
        // Query names belong to their context, so they are deleted only while that context is
        // current; otherwise the ids are just dropped.
        if (context == EGL14.eglGetCurrentContext() && slots.any { it.id != 0 }) {
            GLES30.glDeleteQueries(slots.size, slots.map { it.id }.toIntArray(), 0)
        }
        slots.forEach { it.id = 0; it.pending = false }
        context = null; supported = false
    }

    companion object {
        private const val CAPTURE_ENABLED = false
        private const val TAG = "AuraCinemaGpu"
        private const val TIME_ELAPSED = 0x88BF
        private const val GPU_DISJOINT = 0x8FBB
        private const val COUNTER_BITS = 0x8864
    }
}
