/*
 * Streams a file from the share to a single consumer through a producer thread and a bounded
 * queue. start() launches the thread, which fills the queue with at most eight 1 MiB chunks;
 * read() drains one chunk at a time. An empty array acts as the end marker, queued in finally
 * unless closed, so read() sees success and errors the same way.
 */
package com.valsator.app

import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Reads a share file ahead of the player on its own thread, from [startOffset] to [fileSize], in
 * chunks handed over through a bounded queue. [read] blocks until bytes arrive and returns -1 at
 * the end; a read error on the thread is thrown from [read].
 */
class SmbPrefetchReader(
    private val conn: SmbConnection,
    private val shareFile: String,
    private val fileSize: Long,
    private val startOffset: Long,
) {
    private val chunks = ArrayBlockingQueue<ByteArray>(QUEUE_CHUNKS)
    @Volatile private var closed = false
    @Volatile private var error: IOException? = null
    private var current = EMPTY
    private var pos = 0
    private var ended = false
    private var thread: Thread? = null

    fun start() {
        thread = Thread({
            try {
                conn.openRead(shareFile).use { file ->
                    var offset = startOffset
                    while (!closed && offset < fileSize) {
                        // Chunks are 1 MiB except the last, e.g. 300 bytes remaining gives a
                        // 300-byte buffer.
                        val buf = ByteArray(minOf(CHUNK.toLong(), fileSize - offset).toInt())
                        val n = file.read(buf, offset)
                        if (n <= 0) break
                        offset += n
                        // Short reads are trimmed so read() never returns unfilled bytes.
                        put(if (n == buf.size) buf else buf.copyOf(n))
                    }
                }
            } catch (e: Exception) {
                // Errors after close are dropped; others are set before the end marker, so read()
                // throws them.
                if (!closed) error = e as? IOException ?: IOException(e)
            } finally {
                put(EMPTY)
            }
        }, "SmbPrefetch").apply { isDaemon = true; start() }
    }

    private fun put(chunk: ByteArray) {
        // The timed offer rechecks closed every 100 ms instead of blocking on a full queue.
        while (!closed) if (chunks.offer(chunk, 100, TimeUnit.MILLISECONDS)) return
    }

    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (ended) return -1
        while (pos == current.size) {
            val next = chunks.take()
            // Compared by identity: only the shared EMPTY ends the stream.
            if (next === EMPTY) {
                error?.let { throw it }
                ended = true
                return -1
            }
            current = next; pos = 0
        }
        // A single call never spans two chunks.
        val n = minOf(length, current.size - pos)
        System.arraycopy(current, pos, buffer, offset, n)
        pos += n
        return n
    }

    fun close() {
        closed = true
        chunks.clear()
        thread?.join(1000)
        thread = null
    }

    private companion object {
        const val CHUNK = 1 shl 20
        const val QUEUE_CHUNKS = 8
        val EMPTY = ByteArray(0)
    }
}
