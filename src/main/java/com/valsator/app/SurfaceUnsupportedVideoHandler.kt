/*
 * Adapts the renderer's unsupported-video handling to a function type, forwarding URI, width and
 * height untouched.
 */
package com.valsator.app

import android.net.Uri

class SurfaceUnsupportedVideoHandler(
    private val renderer: GLRenderer
) : (Uri, Int, Int) -> Unit {
    override fun invoke(uri: Uri, width: Int, height: Int) {
        renderer.handleUnsupportedVideo(uri, width, height)
    }
}
