package com.valsator.app

import android.opengl.Matrix
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.atan2

@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    private fun started() = startApp().apply { surfaceCreated(); runFrames(50) }

    @Test
    fun firstRoomLoadsFromItsPreparedCacheAndItsBoundsReachTheAudioPose() {
        val app = startApp()
        CinemaAudioProcessorFactory.create(app)
        app.surfaceCreated(); app.runFrames(50)
        val env = app.renderer.environment
        assertEquals("home_cinema_calibration", env.name)
        assertTrue(env.fromPreparedCache)
        // The cache holds exactly what preparing the model gives.
        val models = ControllerGltf.loadSceneFromAsset(app, "environments/home_cinema_calibration.glb")!!
        for (m in models) assertArrayEquals(CinemaRoomMesh.prepare(m).vertices, env.meshes.getValue(m.materialName).vertices, 0f)
        assertTrue(DevCinemaPose.wallGeometryReady())

        EnvironmentRequester(app.renderer)("retro_cinema")
        app.runFrames(20)
        assertEquals("retro_cinema", env.name)
        assertEquals(-13f, env.bounds[2], 0.01f)
    }

    @Test
    fun eachRoomDrawsItsOwnSeatLayout() {
        val app = started()
        val layouts = mapOf("home_cinema_calibration" to PremiumHomeCinemaSeatsProvider, "auditorium" to AuditoriumSeatsProvider,
            "imax_premium" to PremiumImaxSeatsProvider, "retro_cinema" to RetroSeatsProvider)
        for ((room, provider) in layouts) {
            app.renderer.requestEnvironment(room); app.runFrames(20)
            val drawn = app.renderer.seatRenderer.seats.map { listOf(it.x, it.y, it.z) }
            assertEquals(room, provider().map { listOf(it.x, it.y, it.z) }, drawn)
        }
    }

    @Test
    fun seatBehindTheViewerIsCulled() {
        val seats = started().renderer.seatRenderer
        seats.seats = listOf(SeatSelection.Seat(0f, -4f), SeatSelection.Seat(0f, 4f))
        val view = FloatArray(16).also { Matrix.setLookAtM(it, 0, 0f, 1f, 0f, 0f, 1f, -1f, 0f, 1f, 0f) }
        val proj = FloatArray(16).also { Matrix.perspectiveM(it, 0, 90f, 1.6f, 0.05f, 100f) }
        val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        seats.draw(view, proj, identity)
        assertEquals(1, seats.drawn)
    }

    @Test
    fun pickedSeatMovesTheEye() {
        val app = started()
        app.runFrames(50)
        assertEquals(0.0, SpatialAudioState.azimuthRad, 0.1)
        // Seat 0 of the home cinema is the front right one: from there the screen lies to the left.
        app.renderer.seatIndex = 0
        app.runFrames(50)
        val seat = PremiumHomeCinemaSeatsProvider()[0]
        val eye = FloatArray(4).also { Matrix.multiplyMV(it, 0, app.renderer.roomModel, 0, seat.eye, 0) }
        assertTrue(eye[0] > 0.5f)
        assertEquals(atan2(-eye[0].toDouble(), (2.5 + eye[2]).toDouble()), SpatialAudioState.azimuthRad, 0.1)
    }
}
