/*
 * Process-wide holder for one optional pose listener, visible across threads.
 */
package com.valsator.app

object CinemaAudioExperiment {
    @Volatile
    var poseListener: CinemaAudioPoseListener? = null
}
