package com.valsator.app

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PictureLightTest {
    @After fun reset() { LibVlcPlayer.stop(); Prefs.applySelectedEffect(0) }

    /** 128 × 72, black bars of 12 rows top and bottom, a red left quarter, grey elsewhere. */
    private fun picture(): Bitmap {
        val w = 128; val h = 72
        val px = IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            when { y < 12 || y >= h - 12 -> Color.BLACK; x < w / 4 -> Color.rgb(230, 10, 10); else -> Color.rgb(90, 90, 90) }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun playing(): MainActivity {
        val app = startApp(Uri.fromFile(resourceFile("clip.mp4")))
        app.renderer.readPicture = { picture() }
        app.surfaceCreated()
        app.runFramesUntil { LibVlcPlayer.isActive }
        return app
    }

    private fun FloatArray.segment(i: Int) = floatArrayOf(this[i * 4], this[i * 4 + 1], this[i * 4 + 2])

    @Test
    fun redLeftEdgeLightsTheLeftSegmentsAndZones() {
        val app = playing()
        app.runFrames(1500)
        assertFalse(app.renderer.captureCard.isStreaming)
        val colours = app.renderer.ambilightColours
        // Segments 64..79 run up the left edge; the bars were cropped away, so all are red.
        for (i in 64..79) colours.segment(i).let { (r, g, b) -> assertTrue("segment $i: $r $g $b", r > 0.5f && r > 3 * g && r > 3 * b) }
        colours.segment(30).let { (r, g, _) -> assertTrue(r < 2 * g) }
        val zones = app.renderer.zones
        for (row in 0..2) zones[row * 5].let { assertTrue(it.averageR > 3 * it.averageG) }
        zones[4].let { assertTrue(it.averageR < 2 * it.averageG) }
    }

    @Test
    fun selectedEffectAndTogglesReachWhatIsDrawn() {
        val app = playing()
        Prefs.applySelectedEffect(AmbilightEffect.CLASSIC.ordinal)
        app.runFrames(600)
        val classic = app.renderer.ambilightColours.segment(70)
        Prefs.applySelectedEffect(AmbilightEffect.STEALTH.ordinal)
        app.runFrames(100)
        assertTrue(app.renderer.ambilightColours.segment(70)[0] < classic[0] / 2)

        val lights = app.renderer
        Prefs.applyAtmosphericEnabled(true)
        assertTrue(lights.ambilight in lights.activeLights(false) && lights.ambientField in lights.activeLights(false))
        app.screenController.setAmbilightEnabled(false)
        Prefs.applyAtmosphericEnabled(false)
        val off = lights.activeLights(false)
        assertFalse(lights.ambilight in off || lights.halo in off || lights.ambientField in off || lights.volumetric in off)
        assertTrue(lights.rearLight in off)
        Prefs.applyAtmosphericEnabled(true)
    }

    @Test
    fun withoutVideoTheTestPatternIsTheSource() {
        val app = startApp()
        app.surfaceCreated()
        app.runFrames(600)
        assertTrue(app.renderer.captureCard.isStreaming)
        assertTrue(app.renderer.ambilightColours.any { it != 0f })
    }
}
