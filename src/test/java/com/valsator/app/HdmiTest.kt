package com.valsator.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HdmiTest {
    private fun logged(text: String) = ShadowLog.getLogsForTag("ValsaTor_HDMI").any { text in it.msg }

    @Test
    fun externalCameraOpensOnceHdmiIsChosenWithThePermission() {
        val app = startApp().apply { surfaceCreated(); runFrames(20) }
        val external = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(external).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("7", external)
        // HDMI page, then its input row.
        app.tapPanel(768f, 432f); app.tapPanel(230f, 158f + 66f * 3); app.tapPanel(1000f, 0.12f * 864f + 26f)
        app.runFrames(100)
        assertTrue(app.renderer.hdmiActive)
        assertTrue(CAMERA in shadowOf(app).lastRequestedPermission.requestedPermissions)
        assertFalse(logged("external camera id=7"))

        shadowOf(app.application).grantPermissions(CAMERA, RECORD_AUDIO)
        app.onRequestPermissionsResult(2, arrayOf(CAMERA, RECORD_AUDIO), intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        app.runFrames(100)
        assertTrue(logged("external camera id=7 — opening"))
        // No USB audio input exists here: the sound waits for one.
        assertFalse(app.renderer.hdmiAudio.isRunning)
        assertTrue(logged("no USB audio input device found"))
    }

    @Test
    fun hdmiTurnedOffBeforeTheCaptureIsPluggedInLeavesItClosed() {
        val app = startApp().apply { surfaceCreated(); runFrames(20) }
        shadowOf(app.application).grantPermissions(CAMERA)
        app.tapPanel(768f, 432f); app.tapPanel(230f, 158f + 66f * 3); app.tapPanel(1000f, 0.12f * 864f + 26f)
        app.runFrames(100)
        assertTrue(logged("watching for hotplug"))
        app.tapPanel(1000f, 0.12f * 864f + 26f)
        assertFalse(app.renderer.hdmiActive)
        val external = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(external).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("7", external)
        app.runFrames(100)
        assertFalse(logged("external camera appeared"))
    }

    @Test
    fun refusedCameraTurnsHdmiOffWithoutAskingAgain() {
        val app = startApp().apply { surfaceCreated(); runFrames(20) }
        app.tapPanel(768f, 432f); app.tapPanel(230f, 158f + 66f * 3); app.tapPanel(1000f, 0.12f * 864f + 26f)
        app.runFrames(100)
        val asked = shadowOf(app).lastRequestedPermission
        assertNotNull(asked)

        // An empty answer asks nothing; a refusal leaves HDMI, and no frame asks again.
        app.onRequestPermissionsResult(2, emptyArray(), IntArray(0))
        assertTrue(app.renderer.hdmiActive)
        app.onRequestPermissionsResult(2, arrayOf(CAMERA, RECORD_AUDIO), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        app.runFrames(100)
        assertFalse(app.renderer.hdmiActive)
        assertSame(asked, shadowOf(app).lastRequestedPermission)
    }

    @Test
    fun attachedUsbVideoDeviceIsFoundAndItsConnectionHandedToMainActivity() {
        val app = startApp()
        val device = Shadow.newInstanceOf(UsbDevice::class.java)
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/004")
        ReflectionHelpers.setField(device, "mClass", 14)
        ReflectionHelpers.setField(device, "mConfigurations", arrayOf<UsbConfiguration>())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)

        assertTrue(UvcDetector(app).handleAttachIntent(attach))
        assertEquals(device.deviceName, UsbConnectionHolder.device?.deviceName)

        UsbConnectionHolder.clear()
        val broker = Robolectric.buildActivity(UsbPermissionActivity::class.java, attach).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(broker).nextStartedActivity.component?.className)
        assertNotNull(UsbConnectionHolder.connection)
        assertTrue(broker.isFinishing)
    }
}
