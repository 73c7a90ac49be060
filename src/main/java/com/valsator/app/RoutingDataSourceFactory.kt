/*
 * Creates Media3 data sources that choose, on each open, between an SMB reader and the default
 * source by URI scheme. Each created source holds one instance of each, and the one picked by the
 * last open serves read, getUri, response headers and close. Transfer listeners go to both.
 */
package com.valsator.app

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener

/**
 * Media3 [DataSource.Factory] whose data sources route `smb://` URIs to
 * [SmbDataSource] and everything else to [DefaultDataSource].
 */
class RoutingDataSourceFactory(
    context: Context,
    private val connProvider: () -> SmbConnection?,
) : DataSource.Factory {

    private val defaultFactory: DefaultDataSource.Factory = DefaultDataSource.Factory(context)

    override fun createDataSource(): DataSource {
        val default = defaultFactory.createDataSource()
        // The provider runs only when the lambda is called, so a missing connection throws
        // IllegalStateException then, not here.
        val smb = SmbDataSource { connProvider() ?: error("SMB playback with no open connection") }
        // Selection happens per open() call; reads and close go to the source chosen there.
        return object : DataSource {
            /**
             * Starts as default, so calls made before any open go to the default source.
             */
            private var active: DataSource = default

            override fun open(dataSpec: DataSpec): Long {
                active = if (dataSpec.uri.scheme == "smb") smb else default
                return active.open(dataSpec)
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                active.read(buffer, offset, length)

            override fun addTransferListener(transferListener: TransferListener) {
                default.addTransferListener(transferListener)
                smb.addTransferListener(transferListener)
            }

            override fun getUri(): Uri? = active.uri

            override fun getResponseHeaders(): Map<String, List<String>> = active.responseHeaders

            override fun close() = active.close()
        }
    }
}
