package com.valsator.app

import android.content.Context
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun startsInMonoWithStoredSettingsAndTicks() {
        RuntimeEnvironment.getApplication().getSharedPreferences("hdmixr_menu", Context.MODE_PRIVATE)
            .edit().putFloat("brightness", 1.7f).putBoolean("curved_screen", true).commit()

        val app = startApp()

        assertFalse(app.xr.status().enabled)
        assertEquals("OpenXR loader dependency unavailable on classpath", app.xr.status().reason)
        assertTrue(app.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) === app.glView)
        assertEquals(1.7f, Prefs.brightness, 0f)
        assertTrue(Prefs.curvedScreen)

        app.surfaceCreated()
        val before = app.xr.headPose().timestamp
        app.runFrames(1200)
        assertEquals("EmulatorPoseProvider", app.xr.trackingStatus().providerType)
        assertTrue(app.xr.headPose().timestamp > before)
        assertTrue(app.xr.xrRenderManager()?.renderMode != RenderMode.XR_STEREO)
        assertTrue(ShadowLog.getLogsForTag("ValsaTor").any { it.msg.contains("surface created, mode=ANDROID_MONO") })
    }
}
