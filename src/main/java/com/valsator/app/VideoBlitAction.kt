/*
 * Reads the player's OES texture id on each call and has the renderer blit it.
 */
package com.valsator.app

class VideoBlitAction(
    private val renderer: GLRenderer,
    private val player: VideoPlayerManager
) : () -> Unit {
    override fun invoke() {
        renderer.blitVideoFrame(player.oesTextureId)
    }
}
