package com.valsator.app

import java.nio.ByteBuffer

/**
 * Random-access byte source that the native MVC demuxer reads through.
 * [readAt] fills [dst] from [off] with at most [want] bytes; it returns the count, 0 at the end
 * of the data and -1 on an error.
 */
interface MvcByteSource {
    val size: Long
    fun readAt(off: Long, dst: ByteBuffer, want: Int): Int
    fun close()
}
