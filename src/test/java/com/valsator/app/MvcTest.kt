package com.valsator.app

import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import auralink.AuraLinkStubServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MvcTest {
    @Test
    fun descriptorAndHttpSourcesReadTheSameBytesIncludingAFarSeek() {
        val dir = Files.createTempDirectory("mvc").toFile()
        // Larger than the HTTP source's 48 MB ring, so a far read makes it reposition.
        val file = File(dir, "movie.m2ts").apply { writeBytes(Random(3).nextBytes(64 shl 20)) }
        val server = AuraLinkStubServer(dir).start()
        val fd = MvcFdSource(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        val http = MvcHttpSource("http://127.0.0.1:${server.port}/files/movie.m2ts")
        // A plain server that answers every request with the whole file, ranges or not.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                ex.responseHeaders.add("Content-Length", file.length().toString())
                if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(200, -1)
                else try { ex.sendResponseHeaders(200, file.length()); file.inputStream().use { it.copyTo(ex.responseBody) } } catch (_: IOException) {}
                ex.close()
            }
            start()
        }
        val whole = MvcHttpSource("http://127.0.0.1:${plain.address.port}/movie.m2ts")
        try {
            assertEquals(file.length(), fd.size)
            assertEquals(file.length(), http.size)
            for (off in longArrayOf(0, 1_000_000, 60L shl 20, 2_000_000, file.length() - 1000)) {
                val a = ByteBuffer.allocateDirect(4096); val n = fd.readAt(off, a, 4096)
                for (source in listOf(http, whole)) {
                    val b = ByteBuffer.allocateDirect(4096)
                    assertEquals("at $off", n, source.readAt(off, b, 4096))
                    assertArrayEquals(ByteArray(n).also { a.flip(); a.get(it) }, ByteArray(n).also { b.flip(); b.get(it) })
                }
            }
            assertEquals(0, fd.readAt(file.length(), ByteBuffer.allocateDirect(16), 16))
        } finally { fd.close(); http.close(); whole.close(); server.stop(); plain.stop(0) }
    }

    @Test
    fun closingBeforeAQueuedTrackChoiceLeavesNoFallbackPlaying() {
        val audio = MvcAudioPlayer(startApp(), Uri.fromFile(resourceFile("clip.mp4")))
        audio.audioTracks = listOf(VideoPlayerManager.AudioTrack("DTS", "en"))
        audio.selectAudioTrack(0); audio.release()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(audio.usingVlc)
    }

    @Test
    fun mailboxHandsFramesOverInOrder() {
        val mailbox = MvcFrameMailbox()
        val writer = Thread {
            for (i in 1..200) {
                val f = mailbox.acquireForWrite(8, 4) ?: continue
                f.left.putInt(0, i); f.right.putInt(0, -i)
                mailbox.publish(f)
                Thread.sleep(1)
            }
        }.apply { start() }
        val seen = ArrayList<Int>()
        while (writer.isAlive || seen.lastOrNull() != 200) {
            val f = mailbox.poll() ?: continue
            assertEquals(-f.left.getInt(0), f.right.getInt(0))
            seen += f.left.getInt(0)
            mailbox.release(f)
            if (!writer.isAlive && seen.last() == 200) break
        }
        assertTrue(seen.size > 10)
        assertEquals(seen.sorted().distinct(), seen)
    }

    @Test
    fun httpBlurayStreamOpensOffTheMainThreadThenFallsBackToExoPlayer() {
        val dir = Files.createTempDirectory("mvc").toFile().also { resourceFile("clip.m2ts", it) }
        val server = AuraLinkStubServer(dir).start()
        val uri = Uri.parse("http://127.0.0.1:${server.port}/files/clip.m2ts")
        // Every HTTP connection asks the proxy selector: it notes the thread, and can hold the MVC opening.
        val threads = ConcurrentLinkedQueue<Thread>()
        var hold: CountDownLatch? = null
        val system = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(u: URI): List<Proxy> {
                threads += Thread.currentThread()
                if (Thread.currentThread().name == "MvcOpen") hold?.await(5, TimeUnit.SECONDS)
                return listOf(Proxy.NO_PROXY)
            }
            override fun connectFailed(u: URI?, sa: SocketAddress?, e: IOException?) {}
        })
        fun unavailable() = ShadowLog.getLogsForTag("ValsaTor").count { "MVC decoder unavailable" in it.msg }
        try {
            val app = startApp(uri).apply { surfaceCreated() }
            assertTrue(app.runFramesUntil { LibVlcPlayer.isActive })
            assertEquals(1, unavailable())
            assertFalse(app.renderer.player.mvcActive)
            assertTrue(ShadowLog.getLogsForTag("AuraSteamAudio").any { "Cinema movie processor selected" in it.msg })
            assertFalse(Looper.getMainLooper().thread in threads)

            // A file chosen while the MVC source still opens is the one that plays.
            hold = CountDownLatch(1)
            val clip = Uri.fromFile(resourceFile("clip.mp4"))
            app.renderer.player.open(uri); app.renderer.player.open(clip)
            hold.countDown()
            assertTrue(app.runFramesUntil { unavailable() == 2 })
            app.runFrames(100)
            assertEquals(clip, app.renderer.player.uri)
        } finally { ProxySelector.setDefault(system); server.stop(); LibVlcPlayer.stop() }
    }
}
