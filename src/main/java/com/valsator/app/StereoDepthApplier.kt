/*
 * Passes the stereo depth value straight to Prefs.applyStereoDepth.
 */
package com.valsator.app

object StereoDepthApplier : (Float) -> Unit {
    override fun invoke(value: Float) {
        Prefs.applyStereoDepth(value)
    }
}
