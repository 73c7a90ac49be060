/*
 * Lets callers report a video aspect ratio to the renderer as a function.
 */
package com.valsator.app

class VideoAspectHandler(
    private val renderer: GLRenderer
) : (Float) -> Unit {
    override fun invoke(aspect: Float) {
        renderer.handleVideoAspect(aspect)
    }
}
