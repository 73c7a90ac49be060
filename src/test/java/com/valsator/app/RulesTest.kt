package com.valsator.app

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on, each through its own branches. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun refreshRateIsTheLargestCleanMultipleOrTheForced72() {
        val rates = floatArrayOf(60f, 72f, 90f, 120f)
        assertEquals(120f, RefreshRateController.chooseRate(24f, rates, false))
        assertEquals(72f, RefreshRateController.chooseRate(24f, rates, true))
        assertEquals(72f, RefreshRateController.chooseRate(23.976f, floatArrayOf(60f, 72f), false))
        assertEquals(0f, RefreshRateController.chooseRate(25f, floatArrayOf(72f, 90f), false))
        assertEquals(0f, RefreshRateController.chooseRate(0f, rates, false))
    }

    @Test
    fun seatDetailHasHysteresis() {
        assertTrue(SeatDetailSelection.highDetail(20f, false))
        assertFalse(SeatDetailSelection.highDetail(21f, false))
        assertTrue(SeatDetailSelection.highDetail(30f, true))
        assertFalse(SeatDetailSelection.highDetail(31f, true))
        assertTrue(SeatDetailSelection.highDetail(25f, null))
        assertTrue(SeatDetailSelection.highDetail(Float.NaN, false))
    }

    @Test
    fun letterboxCommitsSymmetricBarsOnlyAfterStableFrames() {
        fun frame(top: Int, bottom: Int) = Bitmap.createBitmap(IntArray(64 * 100) { i ->
            val y = i / 64; if (y < top || y >= 100 - bottom) Color.BLACK else Color.WHITE }, 64, 100, Bitmap.Config.ARGB_8888)
        val d = LetterboxDetector()
        repeat(8) { d.analyze(frame(10, 10)) }
        assertEquals(0f, d.contentVTop)
        d.analyze(frame(10, 10))
        assertEquals(0.1f, d.contentVTop, 1e-6f); assertEquals(0.9f, d.contentVBot, 1e-6f)
        val lopsided = LetterboxDetector()
        repeat(12) { lopsided.analyze(frame(10, 30)) }
        assertEquals(0f, lopsided.contentVTop); assertEquals(1f, lopsided.contentVBot)
    }

    @Test
    fun preparedMeshCacheIsBoundToItsSourceDigest() {
        val mesh = CinemaLightingMesh.Mesh(FloatArray(30) { it.toFloat() }, intArrayOf(0, 1, 2))
        val digest = PreparedCinemaMesh.digest(ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        val bytes = ByteArrayOutputStream().also { PreparedCinemaMesh.write(it, digest, mapOf("Floor" to mesh)) }.toByteArray()
        assertArrayEquals(mesh.vertices, PreparedCinemaMesh.read(ByteArrayInputStream(bytes), digest).getValue("Floor").vertices, 0f)
        val other = PreparedCinemaMesh.digest(ByteArrayInputStream(byteArrayOf(9)))
        for ((input, key) in listOf(bytes to other, bytes.copyOf(bytes.size - 4) to digest)) try {
            PreparedCinemaMesh.read(ByteArrayInputStream(input), key); fail("accepted")
        } catch (_: IllegalArgumentException) {}
        assertNull(PreparedCinemaMesh.assetFor("environments/unknown.glb"))
        assertEquals("environments/auditorium_prepared.bin", PreparedCinemaMesh.assetFor("environments/auditorium.glb"))
    }

    @Test
    fun refineSplitsLongEdgesAndKeepsShortOnes() {
        val v = floatArrayOf(0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 3f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 3f, 0f, 1f, 0f, 0f, 0f, 0f, 0f)
        val fine = CinemaLightingMesh.refine(v, intArrayOf(0, 1, 2))
        assertTrue(fine.indices.size > 3)
        for (f in fine.indices.indices step 3) for (e in 0..2) {
            val a = fine.indices[f + e] * 10; val b = fine.indices[f + (e + 1) % 3] * 10
            val dx = fine.vertices[a] - fine.vertices[b]; val dz = fine.vertices[a + 2] - fine.vertices[b + 2]
            assertTrue(dx * dx + dz * dz <= 0.75f * 0.75f + 1e-4f)
        }
        val small = v.map { it * 0.1f }.toFloatArray().also { for (i in 0..2) it[i * 10 + 4] = 1f }
        assertTrue(CinemaLightingMesh.refine(small, intArrayOf(0, 1, 2)).vertices === small)
    }

    @Test
    fun seatIndexOrderKeepsTheTrianglesAndNeverAddsMisses() {
        val grid = 12
        val idx = ArrayList<Int>()
        for (y in 0 until grid - 1) for (x in 0 until grid - 1) { val a = y * grid + x; idx += listOf(a, a + grid, a + 1, a + 1, a + grid, a + grid + 1) }
        val shuffled = idx.chunked(3).shuffled(kotlin.random.Random(1)).flatten().toIntArray()
        val out = SeatIndexOrder.optimise(shuffled, grid * grid)
        fun tris(a: IntArray) = a.toList().chunked(3).map { it.sorted() }.sortedBy { it.toString() }
        assertEquals(tris(shuffled), tris(out))
        for (cache in intArrayOf(16, 32)) assertTrue(SeatIndexOrder.misses(out, cache) <= SeatIndexOrder.misses(shuffled, cache))
    }

    @Test
    fun settingsAreClampedToTheirRanges() {
        Prefs.attach(RuntimeEnvironment.getApplication())
        Prefs.subtitleSizePercent = 30; assertEquals(50, Prefs.subtitleSizePercent)
        Prefs.applyHdmiResolution(5); assertEquals(3, Prefs.hdmiResolution)
        Prefs.applyBrightness(9f); assertEquals(2.5f, Prefs.brightness)
        val screen = ScreenController().apply { attachContext(RuntimeEnvironment.getApplication()) }
        screen.setScale(99f); assertEquals(SCREEN_MAX_SCALE, screen.currentScale)
        screen.setOrbitPose(3f, 0f, -4f); screen.setDepth(2.5f)
        assertArrayEquals(floatArrayOf(1.5f, 0f, -2f), screen.getScreenPosition(), 1e-5f)
        assertEquals(0.414f, CinemaScreenLight.strengthForSlider(0.5f), 0.01f)
    }

    @Test
    fun resumeKeepsOnlyPositionsWorthResuming() {
        ResumeStore.attach(RuntimeEnvironment.getApplication())
        val uri = android.net.Uri.parse("file:///film.mkv")
        ResumeStore.save(uri, 60_000, 0); assertEquals(60_000L, ResumeStore.get(uri))
        ResumeStore.save(uri, 4_000, 100_000); assertEquals(0L, ResumeStore.get(uri))
        ResumeStore.save(uri, 60_000, 100_000); assertEquals(60_000L, ResumeStore.get(uri))
        ResumeStore.save(uri, 95_000, 100_000); assertEquals(0L, ResumeStore.get(uri))
    }

    @Test
    fun vrVideosAreToldByTheirNames() {
        assertArrayEquals(intArrayOf(0, 1), GLRenderer.vrModesOf("trip_360_SBS.mp4"))
        assertArrayEquals(intArrayOf(1, 2), GLRenderer.vrModesOf("dive.180.OU.mkv"))
        assertArrayEquals(intArrayOf(0, 0), GLRenderer.vrModesOf("City 360.mp4"))
        assertNull(GLRenderer.vrModesOf("clip_1360x768.mp4"))
        assertNull(GLRenderer.vrModesOf("Tbilisi.mp4"))
    }

    @Test
    fun mailboxDropsFramesOfAnOldSize() {
        val box = MvcFrameMailbox()
        val small = box.acquireForWrite(4, 4)!!
        box.acquireForWrite(8, 8)!!.also { box.publish(it) }
        box.publish(small)
        assertEquals(8, box.poll()!!.width)
        assertNull(box.poll())
    }
}
