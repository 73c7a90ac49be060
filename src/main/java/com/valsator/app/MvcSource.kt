package com.valsator.app

import android.os.ParcelFileDescriptor
import java.nio.ByteBuffer

// One native decoder for one movie, opened from a path, a file descriptor or a byte source.
class MvcSource private constructor(private var handle: Long) {
    // Kept alive while the native stream decoder reads from it; closed in close().
    private var streamSrc: MvcByteSource? = null
    private var pfd: ParcelFileDescriptor? = null

    companion object {
        init {
            // Runs when the class initializes, so the library is loaded before any native call.
            System.loadLibrary("hdmixr_xr")
        }
    }

    constructor(path: String) : this(0L) {
        // A handle of 0 means the open failed; every accessor then returns its default and
        // decodeNext returns false.
        handle = nativeOpen(path)
    }

    // The native side opens the descriptor through /proc/self/fd; it stays open until close().
    constructor(fd: ParcelFileDescriptor) : this(0L) {
        pfd = fd
        // The native side opens the descriptor by path, so fd must stay open until close(); that
        // is why it is held in pfd.
        handle = nativeOpen("/proc/self/fd/${fd.fd}")
    }

    constructor(source: MvcByteSource, size: Long) : this(0L) {
        streamSrc = source
        // The native decoder reads through source, so it is kept until close().
        handle = nativeOpenStream(source, size)
    }

    fun isOpen(): Boolean = handle != 0L
    val width: Int get() = if (handle != 0L) nativeWidth(handle) else 0
    val height: Int get() = if (handle != 0L) nativeHeight(handle) else 0
    val ptsNs: Long get() = if (handle != 0L) nativePtsNs(handle) else 0L
    val hasDependentView: Boolean get() = handle != 0L && nativeHasDependent(handle)
    val stereoMode: Int get() = if (handle != 0L) nativeStereoMode(handle) else -1
    /**
     * Only a native result of 0 counts as a decoded frame.
     */
    fun decodeNext(): Boolean = handle != 0L && nativeDecodeNext(handle) == 0
    fun seekTo(fraction: Double): Long = if (handle != 0L) nativeSeek(handle, fraction) else -1L
    fun left(): ByteBuffer? = if (handle != 0L) nativeLeft(handle) else null
    fun right(): ByteBuffer? = if (handle != 0L) nativeRight(handle) else null

    // Releases the native handle, the stream source and the descriptor.
    fun close() {
        // The native handle is closed before the stream source, because the native side may still
        // read from that source. Zeroing the handle and nulling the fields makes a repeated
        // close() a no-op.
        if (handle != 0L) { nativeClose(handle); handle = 0L }
        streamSrc?.close(); streamSrc = null
        try { pfd?.close() } catch (_: Exception) {}
        pfd = null
    }

    private external fun nativeClose(handle: Long)
    private external fun nativeDecodeNext(handle: Long): Int
    private external fun nativeHasDependent(handle: Long): Boolean
    private external fun nativeHeight(handle: Long): Int
    private external fun nativeLeft(handle: Long): ByteBuffer?
    private external fun nativeOpen(path: String): Long
    private external fun nativeOpenStream(source: MvcByteSource, totalSize: Long): Long
    private external fun nativePtsNs(handle: Long): Long
    private external fun nativeRight(handle: Long): ByteBuffer?
    private external fun nativeSeek(handle: Long, fraction: Double): Long
    private external fun nativeStereoMode(handle: Long): Int
    private external fun nativeWidth(handle: Long): Int
}
