/*
 * Stand-in for libVLC (org.videolan.libvlc), used at test and run time in place of the real
 * engine, whose native libraries cannot load here. It takes the media, reports playing, paused and
 * stopped, advances time while playing, seeks, and lists no tracks it cannot know. Only the members
 * that the app calls.
 */
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import java.io.FileDescriptor
import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.interfaces.IVLCVout

abstract class VLCObject {
    fun release() {}

    /** No native instance stands behind the stand-in. */
    fun getInstance(): Long = 0L
}

class LibVLC(context: Context, options: List<String>) : VLCObject(), ILibVLC

/** A media by path, URI or descriptor; the stand-in decodes nothing, so options do not matter. */
class Media private constructor(val location: String) : VLCObject(), IMedia {
    constructor(lib: ILibVLC, path: String) : this("file://$path")
    constructor(lib: ILibVLC, uri: Uri) : this(uri.toString())
    constructor(lib: ILibVLC, fd: FileDescriptor) : this("fd:${fd.valid()}")

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}
    fun addOption(option: String) {}
}

class MediaPlayer(libVLC: ILibVLC) : VLCObject() {
    class Event(type: Int, private val arg: Long = 0L) : AbstractVLCEvent(type) {
        fun getVoutCount(): Int = arg.toInt()
        fun getTimeChanged(): Long = arg

        companion object {
            const val Playing = 260
            const val Paused = 261
            const val Stopped = 262
            const val EndReached = 265
            const val EncounteredError = 266
            const val TimeChanged = 267
            const val LengthChanged = 273
            const val Vout = 274
        }
    }

    interface EventListener : AbstractVLCEvent.Listener<Event>

    class TrackDescription(@JvmField val id: Int, @JvmField val name: String?)

    private val handler = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var media: IMedia? = null
    private var playing = false
    /** Playback position at [since] (uptime ms) while playing; the position itself while not. */
    private var baseTime = 0L
    private var since = 0L
    private var volume = 100

    /** Nothing is drawn, so the video output keeps nothing. */
    private val vout = object : IVLCVout {
        override fun setVideoSurface(surface: Surface?, surfaceHolder: SurfaceHolder?) {}
        override fun setWindowSize(width: Int, height: Int) {}
        override fun attachViews() {}
        override fun detachViews() {}
    }

    private val ticker = object : Runnable {
        override fun run() {
            if (!playing) return
            emit(Event.TimeChanged, getTime())
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun getVLCVout(): IVLCVout = vout

    fun setMedia(media: IMedia?) { this.media = media; baseTime = 0L }

    fun setEventListener(listener: EventListener?) { this.listener = listener }

    private fun emit(type: Int, arg: Long = 0L) {
        val event = Event(type, arg)
        handler.post { listener?.onEvent(event) }
    }

    fun play() {
        if (playing || media == null) return
        playing = true; since = SystemClock.uptimeMillis()
        emit(Event.Playing)
        handler.postDelayed(ticker, TICK_MS)
    }

    fun pause() {
        if (!playing) return
        baseTime = getTime(); playing = false
        emit(Event.Paused)
    }

    fun stop() {
        if (media == null) return
        playing = false; baseTime = 0L
        emit(Event.Stopped)
    }

    fun isPlaying(): Boolean = playing

    fun getTime(): Long = if (playing) baseTime + SystemClock.uptimeMillis() - since else baseTime

    fun setTime(time: Long): Long {
        baseTime = time.coerceAtLeast(0L); since = SystemClock.uptimeMillis()
        emit(Event.TimeChanged, baseTime)
        return baseTime
    }

    /** Unknown: the stand-in does not parse the media. */
    fun getLength(): Long = 0L

    fun getVolume(): Int = volume
    fun setVolume(volume: Int): Int { this.volume = volume.coerceIn(0, 200); return 0 }

    fun getAudioTracks(): Array<TrackDescription>? = null
    fun getAudioTrack(): Int = -1
    fun setAudioTrack(index: Int): Boolean = false
    fun getSpuTracks(): Array<TrackDescription>? = null
    fun getSpuTracksCount(): Int = 0
    fun getSpuTrack(): Int = -1
    fun setSpuTrack(index: Int): Boolean = index == -1

    private companion object {
        const val TICK_MS = 250L
    }
}
