/*
 * Session handle that VlcCinemaAudio.attach returns, or null when its bridge fails to load.
 */
package com.valsator.app

interface VlcCinemaAudioSession {
    fun beforeStop()
    fun close()
}
