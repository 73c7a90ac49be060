package com.valsator.app

import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Handoff of SBS frames (left and right RGBA buffers) between one writer and one reader,
 * with at most three frames allocated. acquireForWrite/publish run on the writer side;
 * poll/release run on the reader side. A frame released while the gate is busy is parked
 * in `returned` and recycled by the next call that holds the gate.
 */
internal class MvcFrameMailbox {
    class Frame(
        val width: Int,
        val height: Int,
        internal val epoch: Long
    ) {
        /**
         * multiplyExact throws on overflow instead of wrapping to a wrong size; 1920x1080 gives
         * 8,294,400 bytes per eye.
         */
        val left: ByteBuffer = ByteBuffer.allocateDirect(Math.multiplyExact(Math.multiplyExact(width, height), 4))
        val right: ByteBuffer = ByteBuffer.allocateDirect(left.capacity())
    }

    private val gate = ReentrantLock()
    private val free = ArrayDeque<Frame>(3)
    private val returned = AtomicReference<Frame?>()
    private var pending: Frame? = null
    private var allocated = 0
    private var epoch = 0L
    private var width = 0
    private var height = 0

    private fun recycle(frame: Frame) {
        // Frames from an earlier epoch (before a size change or clear) are dropped.
        if (frame.epoch == epoch) free.addLast(frame)
    }

    private fun collectReturned() {
        returned.getAndSet(null)?.let(::recycle)
    }

    fun acquireForWrite(w: Int, h: Int): Frame? {
        require(w > 0 && h > 0)
        val frameEpoch: Long
        gate.withLock {
            // A new size starts a new epoch, so frames of the old size are dropped when they come
            // back, not reused.
            if (w != width || h != height) {
                resetLocked(); width = w; height = h
            }
            collectReturned()
            free.pollFirst()?.let { return it }
            if (allocated == 3) {
                // With all three frames out and none free, the unread pending frame is taken back
                // for writing, so the reader skips it. This returns null if nothing is pending.
                return pending?.also { pending = null }
            }
            allocated++
            frameEpoch = epoch
        }
        // Buffers are allocated outside the gate.
        return Frame(w, h, frameEpoch)
    }

    fun publish(frame: Frame) {
        gate.withLock {
            // A frame acquired before a reset or size change is dropped here and never shown.
            if (frame.epoch != epoch) return
            collectReturned()
            // An unread frame replaced by a newer one goes back to the free list.
            pending?.let(::recycle)
            pending = frame
        }
    }

    fun poll(): Frame? {
        // tryLock keeps the reader from blocking on the writer; a busy gate reads as no frame this
        // time.
        if (!gate.tryLock()) return null
        try {
            collectReturned()
            val frame = pending
            pending = null
            return frame
        } finally {
            gate.unlock()
        }
    }

    fun release(frame: Frame) {
        if (!gate.tryLock()) {
            // There is only one parking slot, so a second release before the first is collected
            // fails this check.
            check(returned.compareAndSet(null, frame))
            return
        }
        try {
            recycle(frame)
        } finally {
            gate.unlock()
        }
    }

    private fun resetLocked() {
        epoch++; pending = null; free.clear(); returned.set(null)
        allocated = 0; width = 0; height = 0
    }

    fun clear() = gate.withLock { resetLocked() }
}
