package com.valsator.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VideoPlaybackTest {
    @After fun stopVlc() = LibVlcPlayer.stop()

    @Test
    fun mp4WithoutDecoderReachesExoPlayerThenPlaysInVlc() {
        val app = startApp(Uri.fromFile(resourceFile("clip.mp4")))
        app.surfaceCreated()
        assertTrue(app.runFramesUntil { LibVlcPlayer.isActive })
        val handOver = ShadowLog.getLogsForTag("ValsaTor").first { "no decoder" in it.msg }.msg
        assertTrue(handOver, "video/avc" in handOver && "2000 ms" in handOver)
        assertEquals(1, app.renderer.player.audioTracks.size)
        // The 64 × 36 picture shapes the screen, and the transport now drives libVLC.
        assertEquals(64f / 36f, ScreenGeometry.bounds().aspect, 0.01f)
        app.renderer.player.seekTo(1500)
        assertEquals(1500.0, LibVlcPlayer.getPositionMs().toDouble(), 100.0)
    }

    @Test
    fun savedPositionIsSoughtAndClearedNearTheEnd() {
        val uri = Uri.fromFile(resourceFile("tone.m4a"))
        startApp()
        ResumeStore.save(uri, 8_000, 100_000)
        val app = startApp(uri)
        assertEquals(8_000.0, app.renderer.player.positionMs().toDouble(), 500.0)
        assertTrue(app.runFramesUntil { app.renderer.player.durationMs() > 0 })
        app.renderer.player.seekTo(25_000)
        app.renderer.player.pause()
        assertEquals(0L, ResumeStore.get(uri))
        assertEquals("tone.m4a", ResumeStore.lastName())
    }

    @Test
    fun smbFileStreamsByteForByte() {
        val bytes = Random(7).nextBytes(3 * 1024 * 1024 + 123)
        File(SMB_DIR, "movie.bin").writeBytes(bytes)
        val uri = Uri.parse("smb://valsator:valsator@127.0.0.1/media/movie.bin")
        SmbConnection(smbConfigOf(uri)).use { conn ->
            val source = RoutingDataSourceFactory(startApp()) { conn }.createDataSource()
            val from = 1000L
            assertEquals(bytes.size - from, source.open(DataSpec.Builder().setUri(uri).setPosition(from).build()))
            val out = ByteArrayOutputStream(); val buf = ByteArray(64 * 1024)
            while (true) { val n = source.read(buf, 0, buf.size); if (n == C.RESULT_END_OF_INPUT) break; out.write(buf, 0, n) }
            source.close()
            assertArrayEquals(bytes.copyOfRange(from.toInt(), bytes.size), out.toByteArray())
        }
    }

    companion object {
        /** The share that .ci/samba serves as //127.0.0.1/media. */
        const val SMB_DIR = "/tmp/valsator-smb/share"
    }
}
