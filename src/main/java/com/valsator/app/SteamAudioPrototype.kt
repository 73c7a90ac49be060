package com.valsator.app

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The project's wrapper of its native HRTF engine (library `valsator_steam_audio`). The engine reads
 * and writes these direct, native-order float buffers in place:
 * [input] planar samples, speaker × blockFrames; [output] interleaved stereo, blockFrames × 2;
 * [directions] x, y, z of each speaker in view space; [roomGeometry] 18 floats of room bounds,
 * listener and axes, then x, y, z of each speaker's anchor.
 * [create] throws the library's UnsatisfiedLinkError (a LinkageError) where it is absent.
 */
class SteamAudioPrototype internal constructor(val speakers: Int, blockFrames: Int) {
    val input: ByteBuffer = floats(speakers * blockFrames)
    val output: ByteBuffer = floats(blockFrames * 2)
    val directions: ByteBuffer = floats(speakers * 3)
    val roomGeometry: ByteBuffer = floats(18 + speakers * 3)
    private var handle = 0L

    /** Renders one block from [input] to [output]; false when the engine rejects it. */
    fun process(): Boolean = nativeProcess(handle, input, directions, roomGeometry, output)

    /** Renders the next block of the reverb tail into [output]; false when nothing is left. */
    fun drain(): Boolean = nativeDrain(handle, output)

    /** Frames of reverb tail still to come after the last input. */
    fun tailSamples(): Int = nativeTailSamples(handle)

    fun reset() = nativeReset(handle)

    /** Selects reverb profile 0 (none) to 4; true when the room is set up. */
    fun configureRoom(profile: Int, walls: Boolean, strong: Boolean): Boolean =
        nativeConfigureRoom(handle, profile, walls, strong)

    fun close() {
        if (handle != 0L) nativeDestroy(handle)
        handle = 0L
    }

    private external fun nativeCreate(sampleRate: Int, blockFrames: Int, speakers: Int): Long
    private external fun nativeProcess(handle: Long, input: ByteBuffer, directions: ByteBuffer, room: ByteBuffer, output: ByteBuffer): Boolean
    private external fun nativeDrain(handle: Long, output: ByteBuffer): Boolean
    private external fun nativeTailSamples(handle: Long): Int
    private external fun nativeReset(handle: Long)
    private external fun nativeConfigureRoom(handle: Long, profile: Int, walls: Boolean, strong: Boolean): Boolean
    private external fun nativeDestroy(handle: Long)

    companion object {
        fun create(sampleRate: Int, blockFrames: Int, speakers: Int): SteamAudioPrototype {
            System.loadLibrary("valsator_steam_audio")
            return SteamAudioPrototype(speakers, blockFrames).apply {
                handle = nativeCreate(sampleRate, blockFrames, speakers)
                if (handle == 0L) throw UnsatisfiedLinkError("valsator_steam_audio: engine not created")
            }
        }

        private fun floats(count: Int): ByteBuffer =
            ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder())
    }
}
