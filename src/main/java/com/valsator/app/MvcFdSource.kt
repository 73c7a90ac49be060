/*
 * readAt clamps each request to a length fixed at construction and fills dst by repeated
 * positional reads; close releases channel, stream and descriptor each in its own try, so one
 * failure does not skip the rest.
 */
package com.valsator.app

import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.min

// Byte source over a seekable ParcelFileDescriptor. Every read is a positional
// channel read, so seeking needs no stream state.
class MvcFdSource(private val pfd: ParcelFileDescriptor) : MvcByteSource {
    private val fis = FileInputStream(pfd.fileDescriptor)
    private val channel: FileChannel = fis.channel
    override val size: Long
    init {
        var s = pfd.statSize
        // If the stat size is not positive the channel size is used, else -1, which makes every
        // readAt return 0.
        if (s <= 0) s = try { channel.size() } catch (_: Exception) { -1L }
        size = s
    }
    override fun readAt(off: Long, dst: ByteBuffer, want: Int): Int {
        if (off < 0) return 0
        return try {
            if (off >= size) return 0
            // Example: size 1000, off 990, want 64 gives n = 10; a short or failed read ends the
            // loop, and -1 means nothing arrived.
            val n = min(want.toLong(), size - off).toInt()
            if (n <= 0) return 0
            dst.clear(); dst.limit(n)
            var total = 0
            while (total < n) {
                val r = channel.read(dst, off + total)
                if (r <= 0) break
                total += r
            }
            if (total == 0) -1 else total
        } catch (e: Exception) {
            Log.e("AuraMVC", "fd readAt failed off=$off want=$want", e)
            -1
        }
    }
    override fun close() {
        try { channel.close() } catch (_: Exception) {}
        try { fis.close() } catch (_: Exception) {}
        try { pfd.close() } catch (_: Exception) {}
    }
}
