/*
 * A touch counts as handled when the callback returns true; otherwise, or with no callback set,
 * GLSurfaceView's result decides. Every event is logged at debug level.
 */
package com.valsator.app

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.MotionEvent

// GLSurfaceView that offers touch events to an optional callback before the
// default handling.

class TouchableGLSurfaceView(context: Context) : GLSurfaceView(context) {

    /**
     * Only one callback is held; each setTouchCallback call replaces the previous one.
     */
    private var touchCallback: ((MotionEvent) -> Boolean)? = null

    fun setTouchCallback(callback: (MotionEvent) -> Boolean) {
        touchCallback = callback
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        Log.d("ValsaTor", "TouchableGLSurfaceView.onTouchEvent: action=${event.action}")
        val handled = touchCallback?.invoke(event) ?: false
        return handled || super.onTouchEvent(event)
    }
}
