/*
 * Serves Media3 reads from an SMB share. open turns the URI into a share path, looks up the file
 * size and starts a prefetch reader at the requested position. read copies bytes from that reader
 * while counting down the requested range. close stops the reader and reports the transfer end.
 * File sizes are cached per URI in one map shared by all instances, so a size change on the server
 * goes unseen after the first lookup.
 */
package com.valsator.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.util.concurrent.ConcurrentHashMap

/**
 * Media3 DataSource that reads files through an [SmbConnection].
 */
class SmbDataSource(
    private val connProvider: () -> SmbConnection
) : BaseDataSource(/* isNetwork = */ true) {

    private var reader: SmbPrefetchReader? = null
    private var uri: Uri? = null
    /**
     * This counts the bytes left in the requested range, and at 0, read reports end of input.
     */
    private var bytesRemaining: Long = 0

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        uri = dataSpec.uri

        val conn = connProvider()
        val shareFile = dataSpec.uri.pathSegments
            .drop(1)            // pathSegments[0] is the share segment
            .joinToString("\\")

        // File size, cached per URI.
        val cacheKey = dataSpec.uri.toString()
        val fileSize = lengthCache[cacheKey] ?: run {
            val s = conn.fileSize(shareFile)
            // If two opens race, putIfAbsent keeps the first stored size and both of them use it.
            lengthCache.putIfAbsent(cacheKey, s) ?: s
        }

        // Position 1000 with length 500 ends at 1500, leaving 500. With an unset length and a
        // 10000-byte file, 9000 remain.
        val endOffset = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            dataSpec.position + dataSpec.length
        } else {
            fileSize
        }
        bytesRemaining = endOffset - dataSpec.position

        // The reader gets the whole file size but starts at the requested position.
        reader = SmbPrefetchReader(conn, shareFile, fileSize, startOffset = dataSpec.position)
            .also { it.start() }
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offsetInBuffer: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT

        // Clamp the request to the range ExoPlayer asked for so we never read
        // past dataSpec.position + dataSpec.length on the last frame.
        val want = if (bytesRemaining != C.LENGTH_UNSET.toLong())
            minOf(readLength.toLong(), bytesRemaining).toInt()
        else
            readLength

        // A read after close finds no reader and reports end of input.
        val currentReader = reader ?: return C.RESULT_END_OF_INPUT
        val n = currentReader.read(buffer, offsetInBuffer, want)
        if (n == -1) return C.RESULT_END_OF_INPUT

        if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        reader?.close()
        reader = null
        // Only an open that set a URI is reported as ended, so a second close reports nothing.
        if (uri != null) {
            transferEnded()
            uri = null
        }
    }

    private companion object {
        val lengthCache = ConcurrentHashMap<String, Long>()
    }
}
