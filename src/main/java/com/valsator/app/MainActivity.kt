package com.valsator.app

import android.app.Activity
import android.os.Bundle
import android.util.Log

private const val TAG = "ValsaTor"

/**
 * Launcher: loads the settings, gates XR (stereo on a Quest with the native library, mono
 * elsewhere) and shows the GL view that draws the cinema.
 */
class MainActivity : Activity() {

    lateinit var xr: XRApplicationManager
        private set
    lateinit var screenController: ScreenController
        private set
    lateinit var renderer: GLRenderer
        private set
    lateinit var glView: TouchableGLSurfaceView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.attach(this)
        ResumeStore.attach(this)
        screenController = ScreenController().apply { attachContext(this@MainActivity) }
        xr = XRApplicationManager(this).apply { initialise() }
        if (FeatureFlags.XR_DIAGNOSTIC_MODE) {
            XrHealthReport.generateHealthReport()
            XrComfortReport.generateComfortReport()
        }
        renderer = GLRenderer(this, xr, screenController)
        glView = TouchableGLSurfaceView(this).apply {
            setEGLContextClientVersion(3)
            setRenderer(renderer)
        }
        setContentView(glView)
        if (BuildConfig.SELF_UPDATE) checkForUpdate()
    }

    private fun checkForUpdate() {
        ProUpdater.check { info ->
            if (info == null) return@check
            runOnUiThread {
                if (ProUpdater.canInstall(this)) {
                    ProUpdater.downloadAndInstall(this, info.url, { }, { ok, msg -> Log.i(TAG, "update ${info.name}: ok=$ok $msg") })
                } else {
                    ProUpdater.requestInstallPermission(this)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        xr.onResume()
        glView.onResume()
    }

    override fun onPause() {
        glView.onPause()
        xr.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        xr.shutdown()
        super.onDestroy()
    }
}
