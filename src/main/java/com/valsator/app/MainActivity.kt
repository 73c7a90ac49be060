package com.valsator.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

private const val TAG = "ValsaTor"
private const val REQUEST_USB_TREE = 1
private const val REQUEST_HDMI_PERMISSIONS = 2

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
    /** Raw UVC capture devices, while FeatureFlags.ENABLE_HDMI_CAPTURE builds that path in. */
    private var uvcDetector: UvcDetector? = null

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
            // The renderers' GL objects (video texture, rooms, lights) live as long as the activity.
            preserveEGLContextOnPause = true
            setRenderer(renderer)
            setTouchCallback { renderer.overlay.onTouch(it) }
        }
        setContentView(glView)
        if (BuildConfig.SELF_UPDATE) checkForUpdate()
        if (FeatureFlags.ENABLE_HDMI_CAPTURE) uvcDetector = UvcDetector(this).apply { register(); intent?.let(::handleAttachIntent) }
        intent?.data?.let(::openUri)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        uvcDetector?.handleAttachIntent(intent)
        intent.data?.let(::openUri)
    }

    /** HDMI capture needs the camera and, for its sound, the microphone. */
    fun requestHdmiPermissions() =
        requestPermissions(arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO), REQUEST_HDMI_PERMISSIONS)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_HDMI_PERMISSIONS || grantResults.isEmpty()) return
        val camera = permissions.indexOf(android.Manifest.permission.CAMERA)
        if (camera >= 0 && grantResults.getOrNull(camera) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            uvcDetector?.onCameraPermissionGranted()
            renderer.startHdmiCapture()
        } else {
            Log.w(TAG, "MainActivity: camera permission refused, HDMI input off")
            renderer.stopHdmi()
            renderer.overlay.show(renderer.overlay.page) // bakes the HDMI row afresh
        }
    }

    /** Asks the user for a USB/SD folder through the system picker; the answer comes to onActivityResult. */
    fun requestUsbTree() = startActivityForResult(UsbSaf.openPickerIntent(this), REQUEST_USB_TREE)

    @Deprecated("Activity result of the USB/SD picker")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val tree = data?.data
        if (requestCode != REQUEST_USB_TREE || resultCode != RESULT_OK || tree == null) return
        contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        UsbSaf.saveTreeUri(this, tree)
        renderer.overlay.browseUsb(tree)
    }

    /**
     * Plays a file://, content://, http(s):// or smb://user:pass@host/share/path URI; an SMB
     * connection is made off the main thread first.
     */
    fun openUri(uri: Uri) {
        Log.i(TAG, "MainActivity: open $uri")
        renderer.stopHdmi()
        if (uri.scheme != "smb") return renderer.player.open(uri)
        renderer.overlay.smbHome = uri.pathSegments.drop(1).dropLast(1).joinToString("\\")
        Thread {
            try {
                val conn = SmbConnection(smbConfigOf(uri))
                runOnUiThread {
                    renderer.player.smbConnection?.close()
                    renderer.player.smbConnection = conn
                    renderer.player.open(uri)
                }
            } catch (e: Exception) {
                Log.e(TAG, "MainActivity: SMB connection to ${uri.host} failed: ${e.message}")
            }
        }.start()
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
        AuraLinkDiscovery.start(this)
        glView.onResume()
    }

    override fun onPause() {
        renderer.player.pause()
        glView.onPause()
        xr.onPause()
        AuraLinkDiscovery.stop()
        super.onPause()
    }

    override fun onDestroy() {
        renderer.player.release()
        renderer.stopHdmi()
        uvcDetector?.unregister()
        glView.queueEvent { renderer.release() }
        renderer.player.smbConnection?.close()
        xr.shutdown()
        super.onDestroy()
    }
}

/** Host, share and login of an smb://user:pass@host/share/path URI. */
fun smbConfigOf(uri: Uri): SmbConfig {
    val info = uri.userInfo.orEmpty()
    return SmbConfig(
        host = uri.host.orEmpty(),
        share = uri.pathSegments.firstOrNull().orEmpty(),
        user = info.substringBefore(':'),
        pass = if (':' in info) info.substringAfter(':') else "",
    )
}
