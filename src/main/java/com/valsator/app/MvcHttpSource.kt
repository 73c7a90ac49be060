/*
 * Under lock, base..end is the span of absolute offsets held in the ring, readPos is the furthest
 * offset a reader asked for, and seekReq carries a reposition from readAt to the thread, which
 * applies it at the top of its loop; readAt blocks until its range lies inside base..end.
 */
package com.valsator.app

import android.util.Log
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlin.math.min

// Streams an http(s) URL into a 48MB ring on a background thread and serves readAt
// from the ring; a read outside the buffered window makes the prefetcher reposition.
class MvcHttpSource(private val url: String) : MvcByteSource {
    /**
     * Probed once, before the thread starts; if no length is found it is -1, and then readAt
     * returns 0 for every offset while the prefetcher only idles.
     */
    override val size: Long = probeSize()
    private val cap = 48 * 1024 * 1024
    private val ring = ByteArray(cap)
    private val lock = Object()
    private var segStart = 0L
    private var base = 0L
    private var end = 0L
    private var readPos = 0L
    private var seekReq = -1L
    @Volatile private var closed = false
    @Volatile private var err = false
    /**
     * Declared last so size, ring and lock are initialized before prefetchLoop runs.
     */
    private val prefetch = Thread(::prefetchLoop, "mvc-prefetch").apply { isDaemon = true; start() }

    private fun probeSize(): Long {
        try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"; connectTimeout = 8000; readTimeout = 8000
            }
            c.connect(); val n = c.contentLengthLong; c.disconnect()
            if (n > 0) return n
        } catch (_: Exception) {}
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                setRequestProperty("Range", "bytes=0-0")
                connectTimeout = 8000; readTimeout = 8000
            }
            c.connect()
            val cr = c.getHeaderField("Content-Range") // "bytes 0-0/TOTAL"
            c.inputStream.use { it.read() }
            c.disconnect()
            // The total follows the slash, so bytes 0-0/5000 gives 5000; a missing, non-numeric or
            // non-positive total gives -1.
            cr?.substringAfter('/', "")?.toLongOrNull()?.takeIf { it > 0 } ?: -1L
        } catch (e: Exception) { Log.e("AuraMVC", "probeSize failed", e); -1L }
    }

    private fun prefetchLoop() {
        val buf = ByteArray(256 * 1024)
        var conn: HttpURLConnection? = null
        var ins: InputStream? = null
        var pos = 0L
        try {
            while (!closed) {
                synchronized(lock) {
                    if (seekReq >= 0) {
                        // A reposition empties the window at the new offset and drops the
                        // connection, so no bytes from the old position can satisfy a later read.
                        pos = seekReq; segStart = pos; base = pos; end = pos; readPos = pos
                        seekReq = -1; ins?.close(); ins = null
                        conn?.disconnect(); conn = null
                    }
                }
                if (pos >= size) { Thread.sleep(20); continue }
                if (ins == null) {
                    val c = (URL(url).openConnection() as HttpURLConnection).apply {
                        setRequestProperty("Range", "bytes=$pos-")
                        connectTimeout = 8000; readTimeout = 15000
                    }
                    conn = c; c.connect(); ins = c.inputStream
                    // A server that ignores the range sends the whole file: the bytes before pos
                    // are read past.
                    if (pos > 0 && c.responseCode == HttpURLConnection.HTTP_OK) {
                        var left = pos
                        while (left > 0) { val k = ins!!.skip(left); if (k <= 0) throw java.io.EOFException("no byte $pos in $url"); left -= k }
                    }
                }
                // Filling pauses while the ring holds cap bytes past readPos, so bytes not yet
                // read are not overwritten; the 500 ms timeout rechecks closed.
                synchronized(lock) { while (!closed && seekReq < 0 && (end - readPos) >= cap) lock.wait(500) }
                if (closed) break
                val n = ins!!.read(buf, 0, buf.size)
                if (n < 0) {
                    ins?.close(); ins = null
                    conn?.disconnect(); conn = null
                    // End of stream drops the connection; the next pass reconnects from pos if the
                    // server stopped short of size, or idles.
                    if (pos >= size) Thread.sleep(20); continue
                }
                synchronized(lock) {
                    // A seek requested during the blocking read makes this chunk stale, so it is
                    // discarded.
                    if (seekReq >= 0) return@synchronized
                    var src = 0
                    while (src < n) {
                        val ringI = (end % cap).toInt()          // ring index of the absolute position
                        // Example: with end % cap at cap - 1000 and n = 4000, 1000 bytes fill the
                        // tail and 3000 restart at index 0.
                        val w = min(n - src, cap - ringI)
                        System.arraycopy(buf, src, ring, ringI, w)
                        src += w; end += w
                    }
                    pos += n
                    base = maxOf(segStart, end - cap)            // oldest byte still held in the ring
                    lock.notifyAll()
                }
            }
        } catch (e: Exception) {
            // Setting err wakes waiting readers so they return -1 at once instead of running out
            // their deadline.
            if (!closed) { Log.e("AuraMVC", "prefetch failed", e); synchronized(lock) { err = true; lock.notifyAll() } }
        } finally {
            try { ins?.close() } catch (_: Exception) {}
            conn?.disconnect()
        }
    }

    override fun readAt(off: Long, dst: ByteBuffer, want: Int): Int {
        return try {
            val need = min(want.toLong(), size - off).toInt()
            if (need <= 0) return 0
            synchronized(lock) {
                if (off < base || off > readPos + cap) { seekReq = off; lock.notifyAll() }  // far -> reposition
                // Advancing readPos lets the prefetcher fill further.
                if (off > readPos) readPos = off
                // Each wait lasts at most 500 ms, so the 20 s deadline is checked even without a
                // notify.
                val deadline = System.currentTimeMillis() + 20_000
                while (!closed && !err && (off < base || off + need > end)) {
                    val rem = deadline - System.currentTimeMillis()
                    if (rem <= 0) { Log.e("AuraMVC", "readAt timeout off=$off need=$need base=$base end=$end"); return -1 }
                    lock.wait(min(rem, 500L))
                }
                if (err || closed) return -1
                dst.clear()
                var copied = 0
                while (copied < need) {
                    val ringI = ((off + copied) % cap).toInt()   // ring index of the absolute position
                    val w = min(need - copied, cap - ringI)      // split at the wrap edge
                    dst.put(ring, ringI, w)
                    copied += w
                }
                lock.notifyAll()
                need
            }
        } catch (_: InterruptedException) { Thread.currentThread().interrupt(); -1 }
    }

    /**
     * The thread is not joined; it leaves its loop on its next check of closed, and its finally
     * block closes the connection.
     */
    override fun close() { closed = true; synchronized(lock) { lock.notifyAll() } }
}
