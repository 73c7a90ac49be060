package com.valsator.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Log

private const val TAG = "ValsaTor_HDMI"

private const val ACTION_BROKER_PERMISSION = "com.valsator.app.BROKER_USB_PERMISSION"

/**
 * USB permission broker activity.
 *
 * Opens the USB device, stashes the connection in UsbConnectionHolder,
 * then hands off to MainActivity.
 */
class UsbPermissionActivity : Activity() {

    private lateinit var usbManager: UsbManager

    /**
     * The broker never waits for a permission result: it always hands off to MainActivity from
     * onCreate, whether or not the open succeeded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager

        // Take the device from the launching intent; fall back to the
        // first attached UVC device if it's missing.
        val device = deviceFromIntent() ?: firstUvcDevice()

        // Device might already be permissioned. Try openDevice() now.
        val opened = device != null && tryOpenAndStash(device)

        if (opened) {
            // opened can only be true when device is non-null, so the assertion holds.
            Log.d(TAG, "Broker: opened + stashed ${device!!.deviceName} — handing off to MainActivity")
        } else {
            Log.d(TAG, "Broker: could not open device yet (permission pending) — handing off; MainActivity will retry openDevice once the OS grant lands")
        }

        finishIntoMainApp()
    }

    /** Open the connection and stash it; returns whether it was opened. */
    private fun tryOpenAndStash(device: UsbDevice): Boolean {
        // A throw from openDevice is treated the same as a null return, as a not-yet-opened
        // device.
        val conn = try {
            usbManager.openDevice(device)
        } catch (e: Exception) {
            Log.d(TAG, "Broker: openDevice threw — ${e.message}")
            null
        }
        if (conn != null) {
            // The holder is written only on success; on failure any earlier stashed values stay.
            UsbConnectionHolder.set(device, conn)
            Log.d(TAG, "Broker: SUCCESS opened ${device.deviceName} vid=0x${device.vendorId.toString(16)} pid=0x${device.productId.toString(16)} product=${device.productName} — stashed for MainActivity")
            return true
        }
        // hasPermission is logged to tell a missing grant apart from other open failures.
        Log.d(TAG, "Broker: openDevice returned null for ${device.deviceName} (hasPermission=${usbManager.hasPermission(device)})")
        return false
    }

    private fun finishIntoMainApp() {
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                // SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity forward instead
                // of stacking a second one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
        )
        // Finishing keeps the broker off the back stack.
        finish()
    }

    private fun deviceFromIntent(): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later use the typed getter; older releases use the deprecated untyped
            // one.
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    // Class 14 is USB video (UVC), on the device or any of its interfaces.
    private fun firstUvcDevice(): UsbDevice? =
        usbManager.deviceList.values.firstOrNull { d ->
            d.deviceClass == UsbConstants.USB_CLASS_VIDEO || (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }
        }
}
