/*
 * Forwards a video aspect ratio to the GL renderer unchanged.
 */
package com.valsator.app

class SurfaceVideoAspectHandler(
    private val renderer: GLRenderer
) : (Float) -> Unit {
    override fun invoke(aspect: Float) {
        renderer.handleVideoAspect(aspect)
    }
}
