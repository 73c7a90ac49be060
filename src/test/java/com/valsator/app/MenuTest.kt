package com.valsator.app

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val w = 1536f; private val h = 864f
    /** Centre of nav row [i]. */
    private fun nav(app: MainActivity, i: Int) = app.tapPanel(230f, 158f + 66f * i)

    private fun opened(): MainActivity = startApp().apply { surfaceCreated(); runFrames(20); tapPanel(w / 2, h / 2) }

    @Test
    fun tapOpensCountingTheOpeningAndATapOutsideCloses() {
        val app = startApp().apply { surfaceCreated(); runFrames(20) }
        val before = Prefs.menuOpenCount
        app.tapPanel(w / 2, h / 2)
        assertTrue(app.renderer.overlay.isOpen && app.renderer.menuOpen)
        assertEquals(before + 1, Prefs.menuOpenCount)
        app.tapPanel(w / 2, h + 60f)
        assertFalse(app.renderer.overlay.isOpen || app.renderer.menuOpen)
    }

    @Test
    fun togglesEffectsAndRoomsFollowTaps() {
        val app = opened()
        nav(app, 1)
        val ambilight = app.screenController.ambilightEnabled
        app.tapPanel(0.9251302f * w, 0.2025463f * h)
        assertNotEquals(ambilight, app.screenController.ambilightEnabled)
        val atmospheric = Prefs.atmosphericEnabled
        app.tapPanel(0.9251302f * w, 0.4224537f * h)
        assertNotEquals(atmospheric, Prefs.atmosphericEnabled)
        // The style row holds one chip per effect between the slider ends.
        val chip = (0.8854167f - 0.4361979f) * w / 8
        app.tapPanel(0.4361979f * w + 6.5f * chip, 0.3576389f * h)
        assertEquals(AmbilightEffect.STEALTH.ordinal, Prefs.selectedEffect)

        nav(app, 2)
        val curved = Prefs.curvedScreen
        app.tapPanel(0.9251302f * w, 0.70f * h)
        assertNotEquals(curved, Prefs.curvedScreen)

        nav(app, 0)
        app.tapPanel(w * 0.6f, 158f + 66f * 2)
        assertEquals("imax_premium", app.renderer.environment.name)
    }

    @Test
    fun sliderDragStaysInItsRangeAndSurvivesARestart() {
        val app = opened()
        nav(app, 1)
        val y = 0.30092594f * h
        app.touchPanel(0.4361979f * w + 5f, y, MotionEvent.ACTION_DOWN)
        app.touchPanel(w * 0.99f, y, MotionEvent.ACTION_MOVE)
        assertEquals(2.5f, Prefs.brightness, 1e-4f)
        app.touchPanel((0.4361979f + 0.8854167f) / 2 * w, y, MotionEvent.ACTION_MOVE)
        app.touchPanel((0.4361979f + 0.8854167f) / 2 * w, y, MotionEvent.ACTION_UP)
        val chosen = Prefs.brightness
        assertEquals((0.2f + 2.5f) / 2, chosen, 0.05f)

        Prefs.brightness = 1f
        startApp()
        assertEquals(chosen, Prefs.brightness, 1e-6f)
    }

    @Test
    fun passthroughSliderFollowsADragInsideIt() {
        val brightness = PassthroughBrightnessManager(startApp()).apply { setBrightness(0.5f) }
        val slider = PassthroughBrightnessSlider(brightness)
        // Beside a unit screen at the origin, the track's centre is x = 0.62, 0.4 high.
        assertTrue(slider.handleTouch(0.62f, 0f, true))
        slider.handleTouch(0.62f, 0.05f, true)
        assertEquals(0.25f, brightness.getBrightness(), 1e-4f)
        assertTrue(slider.handleTouch(0.62f, 0.05f, false))
    }
}
