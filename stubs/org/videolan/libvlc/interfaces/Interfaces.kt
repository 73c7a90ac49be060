/*
 * Stand-in for libVLC's interfaces (org.videolan.libvlc.interfaces), used at test and run time in
 * place of the real engine, whose native libraries cannot load here. Only what the app calls.
 */
package org.videolan.libvlc.interfaces

import android.view.Surface
import android.view.SurfaceHolder

abstract class AbstractVLCEvent(@JvmField val type: Int) {
    interface Listener<T : AbstractVLCEvent> {
        fun onEvent(event: T)
    }
}

interface ILibVLC

interface IMedia

interface IVLCVout {
    fun setVideoSurface(surface: Surface?, surfaceHolder: SurfaceHolder?)
    fun setWindowSize(width: Int, height: Int)
    fun attachViews()
    fun detachViews()
}
