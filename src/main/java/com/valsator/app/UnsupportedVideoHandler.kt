/*
 * Routes an unsupported video's URI and size to the GL renderer's handler as given.
 */
package com.valsator.app

import android.net.Uri

class UnsupportedVideoHandler(
    private val renderer: GLRenderer
) : (Uri, Int, Int) -> Unit {
    override fun invoke(uri: Uri, width: Int, height: Int) {
        renderer.handleUnsupportedVideo(uri, width, height)
    }
}
